/*
 * Waits until the ringing schedule allows it, then reposts the ringing notification for a call id
 * if that call is still ringing. The card comes from the foreground slot or the waiting queue. The
 * post is skipped when the same card is already shown under that notification id. Each post
 * updates shared companion state: lastAlertedCards, foreground and nextRingingPost. The finally
 * block frees this job's pendingRinging slot.
 */
package expo.modules.callkittelecom.conversations

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

internal suspend fun ConversationService.Companion.requestRingingPostJob(
  id: String,
  application: Context,
  allowCreate: Boolean
) {
  try {
    // The delay is recomputed from the current clock after each sleep, so waiting ends only once
    // delayMillis returns zero or less.
    while (true) {
      val delay = ringingSchedule.delayMillis(SystemClock.elapsedRealtimeNanos())
      if (delay <= 0) break
      delay(delay)
    }

    val ringing = roster.liveStates().any { it["id"] == id && it["status"] == "ringing" }
    if (ringing) {
      val foregroundCard = foregroundCard?.takeIf { it.id == id && it.phase == CallPhase.RINGING }
      val queuedCard = waitingCards[id]?.takeIf { it.card.phase == CallPhase.RINGING }
      // A foreground card wins over a queued one, and the job ends if neither is ringing.
      val card = foregroundCard ?: queuedCard?.card ?: return
      val notificationId = when {
        foregroundCard != null -> foregroundId
        queuedCard != null -> queuedCard.notificationId
        else -> null
      } ?: return
      val active = application.getSystemService(NotificationManager::class.java).activeNotifications
        .firstOrNull { it.tag == null && it.id == notificationId }
      // Without allowCreate, the job only refreshes a notification that is already on screen.
      if (active == null && !allowCreate) return
      if (active != null &&
        lastAlertedCards[id]?.run {
          this.notificationId == notificationId &&
            this.card.sameDisplay(card) &&
            (foregroundCard == null || active.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0)
        } == true
      ) {
        return
      }
      // A fresh sequence is stored in the extras and passed to observeRingingPost to tag this
      // post.
      val sequence = ++nextRingingPost
      val notification = notification(application, card).apply {
        // Keep the foreground-service flag of the notification already on screen.
        flags = flags or ((active?.notification?.flags ?: 0) and Notification.FLAG_FOREGROUND_SERVICE)
        extras.putLong(RINGING_POST_SEQUENCE, sequence)
      }
      if (
        !notify(
          application.getSystemService(NotificationManager::class.java),
          notificationId,
          notification,
          card
        )
      ) {
        // A failed notify leaves lastAlertedCards unchanged, so the duplicate check will not skip
        // a later attempt.
        return
      }
      observeRingingPost(
        application.getSystemService(NotificationManager::class.java),
        notificationId,
        sequence
      )
      lastAlertedCards[id] = ConversationService.NotificationCard(notificationId = notificationId, card = card)
      if (foregroundCard != null) foreground = notification
    }
  } finally {
    // Only clear the pending entry if it still belongs to this job.
    if (pendingRinging[id] == coroutineContext[Job]) pendingRinging.remove(id)
  }
}
