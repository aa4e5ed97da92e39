/*
 * Optional overrides for a call notification. Every field defaults to null or an empty action
 * list, so a customizer sets only what it changes.
 */
package expo.modules.callkittelecom.conversations

import android.app.PendingIntent
import android.graphics.drawable.Icon
import androidx.core.app.NotificationCompat

data class CallNotificationContent(
    val title: String? = null,
    val avatar: Icon? = null,
    val fullScreenIntent: PendingIntent? = null,
    val contentIntent: PendingIntent? = null,
    val extraActions: List<NotificationCompat.Action> = emptyList(),
    val channelId: String? = null,
    val heldSummary: String? = null,
    val endingTitle: String? = null,
)
