// Stand-in for FCM's registration service (see README): on a device Google Play services and
// Firebase's servers issue the installation its push token. Here the host issues it, and hands a
// new one to the messaging service (onNewToken) as FCM does; getToken answers with the latest.
// [FcmRegistration.install] gives the app what a device's merged manifest and start give it and
// Robolectric doesn't (it reads the app's own manifest only): the Firebase libraries' component
// registrars, then Firebase started from the app's google-services values, as FirebaseInitProvider
// starts it.
package com.rentetro.phone.host

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.firebase.FirebaseApp

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf

object FcmRegistration {
  private val registrars = listOf(
    "com.google.firebase.FirebaseCommonKtxRegistrar", "com.google.firebase.datatransport.TransportRegistrar",
    "com.google.firebase.installations.FirebaseInstallationsKtxRegistrar", "com.google.firebase.installations.FirebaseInstallationsRegistrar",
    "com.google.firebase.messaging.FirebaseMessagingKtxRegistrar", "com.google.firebase.messaging.FirebaseMessagingRegistrar",
  )

  fun install(context: Context) {
    if (FirebaseApp.getApps(context).isNotEmpty()) return
    shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = context.packageName
      name = "com.google.firebase.components.ComponentDiscoveryService"
      metaData = Bundle().apply { registrars.forEach { putString("com.google.firebase.components:$it", "com.google.firebase.components.ComponentRegistrar") } }
    })
    FirebaseApp.initializeApp(context)
  }
}

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
  companion object {
    /** The token FCM issued this installation; the launcher's token step replaces it. */
    @JvmStatic var token = "fcm-${UUID.randomUUID()}"
  }

  @Implementation fun getToken(): Task<String> = Tasks.forResult(token)

  /** Tokens come from the host, never from a background sync with Google's servers. */
  @Implementation fun isAutoInitEnabled(): Boolean = false
}
