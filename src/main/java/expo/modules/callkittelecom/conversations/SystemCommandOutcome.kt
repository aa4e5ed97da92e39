package expo.modules.callkittelecom.conversations

/**
 * One record per observed command, emitted on SystemCommandOutcomes.flow.
 */
data class SystemCommandOutcome(
    val conversationId: String,
    val action: SystemCommandAction,
    val source: SystemCommandSource,
    val outcome: ConversationCommandOutcome,
)
