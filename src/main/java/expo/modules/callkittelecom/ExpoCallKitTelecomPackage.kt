/*
 * Adds one activity lifecycle listener that hands notification intents to
 * ConversationNotificationIntents, both the intent that created the activity and any later one
 * delivered to it.
 */
package expo.modules.callkittelecom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import expo.modules.callkittelecom.conversations.ConversationNotificationIntents
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class ExpoCallKitTelecomPackage : Package {
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> = listOf(
    object : ReactActivityLifecycleListener {
      // Holds the application context captured in onCreate; until then onNewIntent cannot handle
      // intents.
      private var context: Context? = null

      override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        context = activity.applicationContext
        ConversationNotificationIntents.receive(activity, activity.intent)
      }

      // Returns receive's result, or false if onCreate has not yet run for this listener.
      override fun onNewIntent(intent: Intent): Boolean =
        context?.let { ConversationNotificationIntents.receive(it, intent) } ?: false
    }
  )
}
