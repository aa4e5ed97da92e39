/*
 * Waits up to 1.1 s for the ringing post with this sequence to appear, then reports it to the
 * ringing schedule.
 */
package expo.modules.callkittelecom.conversations

import android.app.NotificationManager
import android.os.SystemClock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun observeRingingPost(
    sequence: Long,
    manager: NotificationManager,
    notificationId: Int
) {
    try {
        withTimeoutOrNull(1_100L) {
            awaitRingingPost(manager, notificationId, sequence)
        }
    } finally {
        // Inside finally, so the post is recorded with an elapsed-realtime stamp on success,
        // timeout or cancellation alike.
        ConversationService.ringingSchedule.posted(sequence, SystemClock.elapsedRealtimeNanos())
    }
}
