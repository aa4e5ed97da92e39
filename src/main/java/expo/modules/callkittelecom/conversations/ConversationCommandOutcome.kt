/*
 * Defines the three ways a command can finish. performedCommand turns a state map into Performed,
 * and awaitCommandOutcome waits for a pending outcome and maps a timeout to CommandRejection's
 * deadline-exceeded outcome.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/** Completion result for a conversation command. */
sealed interface ConversationCommandOutcome {
  data class Performed(
    val conversationId: String,
    val status: ConversationCommandStatus,
    val endReason: ConversationEndReason? = null,
  ) : ConversationCommandOutcome

  data class Refused(val reason: String) : ConversationCommandOutcome

  data class Failed(
    val code: ConversationCommandCode,
    val message: String,
    val nativeCode: Int? = null,
  ) : ConversationCommandOutcome
}

internal fun performedCommand(id: String, state: Map<String, Any?>): ConversationCommandOutcome.Performed {
  @Suppress("UNCHECKED_CAST")
  val ended = state["ended"] as? Map<String, Any?>
  // The "status" entry must match exactly one enum value or single throws; endReason is null when
  // "ended" is absent or not a map.
  return ConversationCommandOutcome.Performed(
    conversationId = id,
    status = ConversationCommandStatus.entries.single { it.value == state["status"] },
    endReason = ended?.get("reason")?.let { reason ->
      ConversationEndReason.entries.single { it.value == reason }
    },
  )
}

/**
 * withTimeoutOrNull returns null when the deadline passes before await completes.
 */
internal suspend fun Deferred<ConversationCommandOutcome>.awaitCommandOutcome(
  timeoutMillis: Long = CONVERSATION_COMMAND_OUTCOME_TIMEOUT_MILLIS,
): ConversationCommandOutcome =
  withTimeoutOrNull(timeoutMillis) { await() }
    ?: CommandRejection.deadlineExceeded().outcome

internal const val CONVERSATION_COMMAND_OUTCOME_TIMEOUT_MILLIS = 70_000L
