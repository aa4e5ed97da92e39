/*
 * Builds telemetry property maps from call events and lets through only a fixed vocabulary of
 * values. systemCommandProperties turns a system command outcome into action, source and outcome
 * strings. Any value it does not list becomes "unknown", and error_kind is added only for
 * failures. properties turns a native media signal into a map, or returns null when its stage is
 * not reported. Room disconnects are checked against LiveKit disconnect reasons, and every other
 * stage is checked against the stages and reasons sets. Neither method keeps mutable state.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationCommandCode
import expo.modules.callkittelecom.conversations.ConversationCommandOutcome
import expo.modules.callkittelecom.conversations.NativeMediaSignal
import expo.modules.callkittelecom.conversations.NativeMediaStage
import expo.modules.callkittelecom.conversations.SystemCommandAction
import expo.modules.callkittelecom.conversations.SystemCommandOutcome
import expo.modules.callkittelecom.conversations.SystemCommandSource

import io.livekit.android.events.DisconnectReason

/**
 * Call telemetry properties. `state` is taken from a fixed set of stages, and
 * only known reason codes ever pass through as `error_kind`.
 */
internal object PhoneV2Telemetry {
  /**
   * If a stage is not in this set and is not ROOM_DISCONNECTED, properties returns null and the
   * signal produces no telemetry.
   */
  private val stages = setOf(
    NativeMediaStage.PUSH_REFUSED,
    NativeMediaStage.HANDLER_STARTED,
    NativeMediaStage.HANDLER_RESPONDED,
    NativeMediaStage.ANSWER_REQUESTED,
    NativeMediaStage.CONNECTED,
    NativeMediaStage.PREWARM_LOST,
    NativeMediaStage.RECONNECTING,
    NativeMediaStage.RECONNECTED,
    NativeMediaStage.PLATFORM_REMOVAL_FAILED
  )
  // Reason codes allowed through as error_kind.
  private val reasons = PhoneV2Refusal.entries.map { it.code }.toSet() +
      PhoneV2ClaimReason.entries.map { it.code } +
      setOf(
        "proceed", "claimLost", "claimFailed", "handlerTimedOut",
        "handlerFailed", "unsupportedHold"
      )

  /** Properties for a system command outcome; unrecognized actions, sources
   *  and error codes are reported as "unknown". */
  fun systemCommandProperties(event: SystemCommandOutcome): Map<String, Any?> = buildMap {
    put("state", "systemCommandOutcome")
    // The branches list each allowed action explicitly, so any other action value is reported as
    // "unknown" and not as its own string.
    put("action", when (event.action) {
      SystemCommandAction.ANSWER, SystemCommandAction.DECLINE, SystemCommandAction.END,
      SystemCommandAction.HOLD, SystemCommandAction.MUTE -> event.action.value
      else -> "unknown"
    })
    put("source", when (event.source) {
      SystemCommandSource.TELECOM, SystemCommandSource.NOTIFICATION -> event.source.value
      else -> "unknown"
    })
    val outcome = event.outcome
    put("outcome", when (outcome) {
      is ConversationCommandOutcome.Performed -> "performed"
      is ConversationCommandOutcome.Refused -> "refused"
      is ConversationCommandOutcome.Failed -> {
        // This put runs inside the Failed branch before "failed" is returned, so error_kind
        // appears only on failed outcomes.
        put("error_kind", when (outcome.code) {
          ConversationCommandCode.DEADLINE_EXCEEDED,
          ConversationCommandCode.HANDLER_FAILED,
          ConversationCommandCode.UNKNOWN_CONVERSATION,
          ConversationCommandCode.INVALID_ARGUMENTS,
          ConversationCommandCode.UNSUPPORTED,
          ConversationCommandCode.CONVERSATION -> outcome.code.value
          else -> "unknown"
        })
        "failed"
      }
    })
  }

  /**
   * answerNanos must be on the same clock as signal.elapsedRealtimeNanos, because the two are
   * subtracted to get duration_ms.
   */
  fun properties(signal: NativeMediaSignal, answerNanos: Long?): Map<String, Any?>? =
      if (signal.stage == NativeMediaStage.ROOM_DISCONNECTED) {
        // Room disconnects skip the reasons set. The reason passes only if it is
        // "RECONNECT_TIMEOUT" or the exact name of a DisconnectReason entry, and otherwise no
        // error_kind is written.
        buildMap {
          put("state", signal.stage.value)
          signal.reason
              ?.takeIf { it == "RECONNECT_TIMEOUT" || DisconnectReason.entries.any { reason -> reason.name == it } }
              ?.let { put("error_kind", it) }
        }
      } else if (signal.stage !in stages) {
        null
      } else buildMap {
        put("state", signal.stage.value)
        if (signal.stage == NativeMediaStage.PLATFORM_REMOVAL_FAILED) {
          put("platformCallRemaining", true)
        }
        signal.reason?.takeIf { it in reasons }?.let { put("error_kind", it) }
        // No duration is written if the signal predates the answer. A difference of 1_500_000 ns
        // becomes 1.5 ms as a Double.
        if (answerNanos != null && signal.elapsedRealtimeNanos >= answerNanos) {
          put("duration_ms", (signal.elapsedRealtimeNanos - answerNanos) / 1_000_000.0)
        }
        // Measurements are copied unchanged, and a key that is absent adds no property.
        signal.measurements["attemptCount"]?.let { put("attempt_count", it) }
        signal.measurements["lastCoreErrorCode"]?.let { put("core_error_code", it) }
      }
}
