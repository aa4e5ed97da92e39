package expo.modules.callkittelecom.conversations

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Notification customization for the managed call notifications.
 *
 * Register a customizer with [configure]; it may return null, or content with
 * only the fields to override. A failing customizer falls back to the defaults.
 *
 * [refresh] re-evaluates live notifications.
 */
object ConversationPresentation {

  /**
   * Volatile, so a customizer set from any thread is seen by the next resolve.
   */
  @Volatile
  private var customizer: CallNotificationCustomizer? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  @JvmStatic
  fun configure(customizer: CallNotificationCustomizer?) {
    this.customizer = customizer
  }

  @JvmStatic
  fun refresh(context: Context) {
    val app = context.applicationContext
    // Fire-and-forget on main; refresh returns before the notifications are updated.
    scope.launch {
      ConversationService.refreshPresentation(app)
    }
  }

  // Non-null wins, actions follow.
  internal fun resolve(
    conversation: Map<String, Any?>,
    phase: CallPhase,
    defaults: CallNotificationContent
  ): CallNotificationContent {
    // A throwing customizer and a null result both give empty content, so every field falls back
    // to its default.
    val custom = runCatching { customizer?.content(conversation, phase) }.getOrNull()
      ?: CallNotificationContent()
    return custom.copy(
      title = custom.title ?: defaults.title,
      avatar = custom.avatar ?: defaults.avatar,
      fullScreenIntent = if (phase == CallPhase.RINGING) {
        custom.fullScreenIntent ?: defaults.fullScreenIntent
      } else {
        null
      },
      contentIntent = custom.contentIntent ?: defaults.contentIntent,
      channelId = custom.channelId ?: defaults.channelId,
      heldSummary = custom.heldSummary ?: defaults.heldSummary,
      endingTitle = custom.endingTitle ?: defaults.endingTitle
    )
  }

}

/**
 * How often the ringing alert is re-played, in milliseconds.
 */
const val RINGING_ALERT_INTERVAL_MILLIS = 1100L
