/*
 * Passes the launching intent to ConversationNotificationIntents, then reopens the app and
 * finishes itself.
 */
package expo.modules.callkittelecom.conversations

import android.app.Activity
import android.os.Bundle

class ConversationActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ConversationNotificationIntents.receive(this, intent)

    // A package with no launcher entry yields null, so nothing starts.
    packageManager.getLaunchIntentForPackage(packageName)
      ?.let(::startActivity)

    finish()
  }
}
