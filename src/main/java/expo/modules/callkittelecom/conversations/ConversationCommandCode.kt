/*
 * Wraps command error code strings in an inline value class; the private constructor means code
 * outside the companion gets only the named constants, while module code can wrap any string
 * through from().
 */
package expo.modules.callkittelecom.conversations

/** Wire error codes for conversation commands. */
@JvmInline
value class ConversationCommandCode private constructor(val value: String) {
  companion object {
    val DEADLINE_EXCEEDED = ConversationCommandCode("deadline_exceeded")
    val HANDLER_FAILED = ConversationCommandCode("handler_failed")
    val UNKNOWN_CONVERSATION = ConversationCommandCode("unknown_conversation")
    val NOT_FOREGROUND = ConversationCommandCode("not_foreground")
    val INVALID_ARGUMENTS = ConversationCommandCode("invalid_arguments")
    val UNSUPPORTED = ConversationCommandCode("unsupported")
    val CONVERSATION = ConversationCommandCode("conversation")

    /**
     * Does no validation, so an unlisted string produces a code equal to none of the constants.
     */
    internal fun from(value: String): ConversationCommandCode = ConversationCommandCode(value)
  }
}
