/*
 * Records which system command ran on which conversation, its source, and the outcome it ended
 * with.
 */
package expo.modules.callkittelecom.conversations

data class SystemCommandOutcome(
    val conversationId: String,
    val action: SystemCommandAction,
    val source: SystemCommandSource,
    val outcome: ConversationCommandOutcome,
)

const val SYSTEM_COMMAND_OUTCOME_BUFFER_CAPACITY = 64
