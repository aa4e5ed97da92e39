/*
 * Suspends until an untagged notification with this id and this ringing sequence in its extras is
 * active, rechecking every 10 ms with no timeout of its own.
 */
package expo.modules.callkittelecom.conversations

import android.app.NotificationManager
import kotlinx.coroutines.delay

internal suspend fun awaitRingingPost(
    manager: NotificationManager,
    notificationId: Int,
    sequence: Long
) {
    // Poll until the untagged notification carrying this ringing sequence is active.
    while (true) {
        val replacementIsActive = manager.activeNotifications.any { candidate ->
            candidate.tag == null &&
                candidate.id == notificationId &&
                candidate.notification.extras.getLong(
                    ConversationService.RINGING_POST_SEQUENCE
                ) == sequence
        }
        if (replacementIsActive) return
        // This suspension point lets cancelling the caller end the loop.
        delay(10L)
    }
}
