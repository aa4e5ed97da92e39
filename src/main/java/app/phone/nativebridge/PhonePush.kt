/*
 * Manages the FCM push token for incoming calls. refreshToken asks Firebase for a token and hops
 * to the main thread. There tokenChanged saves the token to a no-backup file when it differs,
 * notifies the alert listener, and always lets enrollment re-register it. registered records the
 * token that was last registered. ready requires that token to equal the stored one, plus a
 * credentialed enrollment and incoming-call notifications. Every entry point quietly does nothing
 * or returns null when no FirebaseApp is initialized.
 */
package app.phone.nativebridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/** Keeps the Firebase Cloud Messaging push token for incoming phone calls. */
object PhonePush {
  fun trace(
    context: Context,
    callId: String?,
    invitationId: String?,
    deviceId: String?
  ) = PhoneIncomingPushTrace(
    callId,
    invitationId,
    deviceId,
    runCatching { token(context) }.getOrNull()
  )

  fun receipt(
    trace: PhoneIncomingPushTrace,
    stage: PhoneIncomingPushTrace.Stage,
    reason: PhoneIncomingPushTrace.Rejection? = null,
    priority: Int? = null,
    originalPriority: Int? = null
  ) {
    runCatching {
      Log.i(TAG, trace.line(stage, reason, priority, originalPriority))
    }
  }

  fun available(context: Context): Boolean =
      runCatching { FirebaseApp.getApps(context.applicationContext).isNotEmpty() }.getOrDefault(false)

  /**
   * A blank stored token counts as no token.
   */
  fun token(context: Context): String? {
    if (!available(context)) return null
    return PhoneNoBackupFile(context, TOKEN_FILE).read()
        ?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank)
  }

  fun ready(context: Context): Boolean {
    val current = token(context) ?: return false
    return current == registeredToken(context) &&
        PhoneDeviceEnrollmentStore(context).load()?.hasCredential == true &&
        PhoneCallNotification.incomingReady(context)
  }

  fun registeredToken(context: Context): String? =
    PhoneNoBackupFile(context, REGISTERED_FILE).read()?.toString(Charsets.UTF_8)

  fun registered(context: Context, token: String?) {
    val file = PhoneNoBackupFile(context, REGISTERED_FILE)
    // A null or blank token clears the record. A failed write is ignored, which leaves the
    // previous record in place.
    if (token.isNullOrBlank()) file.delete() else runCatching { file.write(token.toByteArray()) }
  }

  fun refreshToken(context: Context) {
    if (!available(context)) return
    val appContext = context.applicationContext
    runCatching {
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        val current = if (task.isSuccessful) task.result else null
        if (current.isNullOrBlank()) {
          Log.w(TAG, "Firebase did not issue a push token.")
          return@addOnCompleteListener
        }
        main { tokenChanged(appContext, current) }
      }
    }.onFailure {
      Log.w(TAG, "Firebase could not start a push token request.")
    }
  }

  fun main(work: () -> Unit) {
    // Runs at once when already on the main thread, and otherwise posts to it, so tokenChanged
    // always runs on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) work() else Handler(Looper.getMainLooper()).post(work)
  }

  fun tokenChanged(context: Context, token: String) {
    if (!available(context)) return
    if (token != token(context)) {
      runCatching {
        PhoneNoBackupFile(context, TOKEN_FILE).write(token.toByteArray())
        PhoneAlertPush.stateListener?.invoke()
      }.onFailure {
        Log.w(TAG, "Phone could not store its push token.")
      }
    }
    // Runs even when the token is unchanged or could not be saved.
    PhoneV2Enrollment.pushTokenChanged(context)
  }

  private const val TOKEN_FILE = "phone-fcm-token"
  private const val REGISTERED_FILE = "phone-fcm-registered-token"
  private const val TAG = "PhonePush"
}
