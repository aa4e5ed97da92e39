/*
 * Registers an application lifecycle listener. When the app is created, it installs call media
 * diagnostics, configures conversation media to strictly require permissions, and then installs V2
 * call handling with the application.
 */
package app.phone.nativebridge

import android.app.Application
import android.content.Context
import expo.modules.callkittelecom.conversations.ConversationMedia
import expo.modules.callkittelecom.conversations.NativeMediaOptions
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/** Installs native voice callbacks when the application is created. */
class PhoneV2Package : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
    return listOf(object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        PhoneCallMediaDiagnostics.install()
        ConversationMedia.configure(
          NativeMediaOptions(strictPermissionRequirement = true),
        )
        PhoneV2Calls.install(application)
      }
    })
  }
}
