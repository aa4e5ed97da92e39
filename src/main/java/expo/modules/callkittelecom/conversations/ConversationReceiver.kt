package expo.modules.callkittelecom.conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Target of the call notifications' buttons: "decline" and "end" go to the engine as notification
 * commands, "retryEnd" retries removing an ended call from Telecom.
 */
class ConversationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getStringExtra("id") ?: return
    val command = intent.action ?: return
    val engine = ConversationEngine.get(context)
    val pending = goAsync()
    engine.jobs.launch {
      try {
        if (command == "retryEnd") {
          engine.retryPlatformRemoval(id)
        } else {
          engine.notificationCommand(id, SystemCommandAction.from(command))
        }
      } catch (_: Exception) {
        // A command for a call that is gone has nothing left to do.
      } finally {
        pending.finish()
      }
    }
  }
}
