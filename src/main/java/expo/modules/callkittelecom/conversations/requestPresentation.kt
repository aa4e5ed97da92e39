/*
 * Reposts a call card's notification once its scheduled refresh delay has run out. It loops,
 * reading the pending request and its remaining delay. It then checks that the card is still
 * ongoing, foreground or waiting for this id, not ending, and unchanged in display. Finally it
 * reposts the card, keeping the posted foreground-service flag, and the finally block releases
 * this coroutine's pendingPresentation entry.
 */
package expo.modules.callkittelecom.conversations

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun requestPresentation(
    notificationId: Int,
    application: Context
) {
    try {
        var request: ConversationService.Card
        while (true) {
            // The request is read again on each pass because it can change during the delay, and a
            // null request ends the refresh.
            request = ConversationService.presentationRefreshes.pending(notificationId) ?: return
            val wait = ConversationService.presentationRefreshes.delay(
                notificationId,
                SystemClock.elapsedRealtimeNanos()
            )
            // A zero or negative wait means the refresh is due.
            if (!wait.isPositive()) break
            delay(wait)
        }
        val currentForegroundCard = ConversationService.foregroundCard
        val foreground = currentForegroundCard?.id == request.id &&
            !currentForegroundCard.ending &&
            ConversationService.foregroundId == notificationId
        val waiting = ConversationService.waitingCards[request.id]?.takeIf { current ->
            current.notificationId == notificationId && !current.card.ending
        }
        // Only ongoing calls are refreshed, and only while their card is in the foreground or
        // waiting for this id.
        if (
            request.phase != CallPhase.ONGOING ||
            (!foreground && waiting == null)
        ) {
            return
        }
        val current = if (foreground) ConversationService.foregroundCard else waiting?.card
        // The refresh proceeds only if the live card still shows the same display as the request.
        if (current == null || !current.sameDisplay(request)) return

        val manager = application.getSystemService(NotificationManager::class.java)
        // If nothing is posted under this id, nothing is re-created.
        val active = manager.activeNotifications
            .firstOrNull { it.tag == null && it.id == notificationId }
            ?: return
        val notification = ConversationService.notification(
            application,
            request,
            foreground &&
                active.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0
        )
        // Carry over the foreground-service flag of the notification currently posted.
        notification.flags = notification.flags or
            (active.notification.flags and Notification.FLAG_FOREGROUND_SERVICE)
        // The snapshot is replaced only if notify succeeds for a foreground card.
        if (
            ConversationService.notify(manager, notificationId, notification, request) &&
            foreground
        ) {
            // Keep the foreground notification snapshot aligned with the posted update.
            ConversationService.foreground = notification
        }
    } finally {
        // Comparing against this coroutine's own Job leaves alone any newer coroutine registered
        // for the same id.
        if (ConversationService.pendingPresentation[notificationId] == coroutineContext[Job]) {
            ConversationService.pendingPresentation.remove(notificationId)
        }
    }
}
