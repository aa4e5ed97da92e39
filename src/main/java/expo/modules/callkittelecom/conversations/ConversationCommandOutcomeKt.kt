@file:JvmName("ConversationCommandOutcomeKt")

package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

internal fun performedCommand(id: String, state: Map<String, Any?>): ConversationCommandOutcome.Performed {
  @Suppress("UNCHECKED_CAST")
  val ended = state["ended"] as? Map<String, Any?>
  return ConversationCommandOutcome.Performed(
    conversationId = id,
    status = ConversationCommandStatus.entries.single { it.value == state["status"] },
    endReason = ended?.get("reason")?.let { reason ->
      ConversationEndReason.entries.single { it.value == reason }
    },
  )
}

internal suspend fun Deferred<ConversationCommandOutcome>.awaitCommandOutcome(
  timeoutMillis: Long = CONVERSATION_COMMAND_OUTCOME_TIMEOUT_MILLIS,
): ConversationCommandOutcome =
  withTimeoutOrNull(timeoutMillis) { await() }
    ?: CommandRejection.deadlineExceeded().outcome

internal const val CONVERSATION_COMMAND_OUTCOME_TIMEOUT_MILLIS = 70_000L
