/*
 * Represents a remote call end and converts it to an Android telecom DisconnectCause that keeps
 * the reason string as its label. In the companion, typed throws on a missing or non-string field
 * or an unknown reason and returns null on blank identifiers. wire first replaces unknown reasons
 * with remoteEnded and turns any failure into null. reported builds the matching map for an end
 * that the app reports.
 */
package expo.modules.callkittelecom.conversations

import android.os.Build
import android.telecom.DisconnectCause

data class NativeCallEnded(
  val eventId: String,
  val serverCallId: String,
  val reason: String
) {
  fun disconnectCause(sdkInt: Int = Build.VERSION.SDK_INT): DisconnectCause =
    DisconnectCause(
      when (reason) {
        "answeredElsewhere" ->
          if (sdkInt < 34) DisconnectCause.ANSWERED_ELSEWHERE
          else DisconnectCause.REMOTE
        "unanswered" -> unansweredDisconnectCode(NativeCallDirection.INCOMING)
        else -> DisconnectCause.REMOTE
      },
      reason
    )

  companion object {
    private val remoteReasons =
      setOf("remoteEnded", "failed", "unanswered", "answeredElsewhere", "declinedElsewhere")

    fun wire(raw: Map<String, Any?>): NativeCallEnded? =
      runCatching {
        typed(raw + ("reason" to (raw["reason"] as? String)?.takeIf(remoteReasons::contains).orEmpty().ifEmpty { "remoteEnded" }))
      }.getOrNull()

    fun typed(raw: Map<String, Any?>): NativeCallEnded? {
      val eventId = raw["eventId"] as? String ?: error("invalid_arguments")
      val callId = raw["serverCallId"] as? String ?: error("invalid_arguments")
      val reason = raw["reason"] as? String ?: error("invalid_arguments")
      require(reason in remoteReasons) { "invalid_arguments" }
      if (!validIdentifier(eventId) || !validIdentifier(callId)) return null
      return NativeCallEnded(eventId, callId, reason)
    }

    fun reported(serverCallId: String, reason: String): Map<String, Any> {
      // Unknown reasons fall back to failed, and the eventId comes from the call id; for example,
      // call 42 gives app-ended:42.
      val safeReason = reason.takeIf { it in remoteReasons } ?: "failed"
      return mapOf(
        "eventId" to "app-ended:$serverCallId",
        "serverCallId" to serverCallId,
        "reason" to safeReason
      )
    }

    fun validIdentifier(value: String) =
      value.trim { it.isWhitespace() }.isNotEmpty()
  }
}

fun unansweredDisconnectCode(direction: NativeCallDirection): Int =
  if (direction == NativeCallDirection.INCOMING) DisconnectCause.MISSED else DisconnectCause.REMOTE
