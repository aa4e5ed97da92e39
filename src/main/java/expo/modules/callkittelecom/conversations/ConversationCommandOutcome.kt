package expo.modules.callkittelecom.conversations

/** Completion result for a conversation command. */
sealed interface ConversationCommandOutcome {
  data class Performed(
    val conversationId: String,
    val status: ConversationCommandStatus,
    val endReason: ConversationEndReason? = null,
  ) : ConversationCommandOutcome

  /**
   * Carries only a reason string, with no wire code.
   */
  data class Refused(val reason: String) : ConversationCommandOutcome

  /**
   * nativeCode is an optional number sent alongside the wire code.
   */
  data class Failed(
    val code: ConversationCommandCode,
    val message: String,
    val nativeCode: Int? = null,
  ) : ConversationCommandOutcome
}
