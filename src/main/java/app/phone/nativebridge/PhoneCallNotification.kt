package app.phone.nativebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/** The channels and the heads-up content of incoming-call notifications. */
internal object PhoneCallNotification {
  private const val RINGING = "phone-ringing"
  private const val CALLS = "phone-calls"

  /**
   * What a call notification shows: the caller and their number, the line it came in on, and
   * whether it is a call waiting beside another (a heads-up) rather than a full-screen ring.
   */
  data class Spec(
    val key: String,
    val callerName: String,
    val number: String?,
    val line: String,
    val callWaiting: Boolean,
    val surface: PhoneCallSurface?,
    val group: String?,
    val tone: Int?,
    val account: Pair<String, Int>?,
    val note: String?,
  )

  /** Below API 34 a full-screen intent needs no special access. */
  fun fullScreenAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < 34 || context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

  /** Incoming calls can alert: notifications are on and the ringing channel isn't blocked. */
  fun incomingReady(context: Context): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java)
    return manager.areNotificationsEnabled() &&
      manager.getNotificationChannel(RINGING)?.importance != NotificationManager.IMPORTANCE_NONE
  }

  fun createChannels(manager: NotificationManager) {
    manager.createNotificationChannel(NotificationChannel(RINGING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH))
    manager.createNotificationChannel(NotificationChannel(CALLS, "Ongoing calls", NotificationManager.IMPORTANCE_DEFAULT))
  }

  fun build(context: Context, channelId: String, spec: Spec, contentIntent: PendingIntent): Notification {
    // A join request replaces the line with what the assistant says the caller wants.
    val text = spec.surface?.summary ?: listOfNotNull(spec.number?.let(PhoneRingingState::formatNumber), spec.line.ifBlank { null })
      .joinToString(" · ")
    val builder = Notification.Builder(context, channelId)
      .setSmallIcon(R.drawable.ms_call)
      .setLargeIcon(PhoneCallAvatarIcon.icon(context, spec.callerName, spec.tone, spec.account))
      .setContentTitle(spec.callerName)
      .setContentText(text)
      .setSubText(listOfNotNull(spec.group, spec.note).joinToString(" · ").ifEmpty { null })
      .setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
    if (!spec.callWaiting) builder.setFullScreenIntent(contentIntent, true)
    return builder.build()
  }
}
