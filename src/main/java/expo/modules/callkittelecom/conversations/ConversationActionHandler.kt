package expo.modules.callkittelecom.conversations

/**
 * Decision boundary to the JS handler: it answers each action with a
 * proceed or refuse result.
 */
internal fun interface ConversationActionHandler {
    /**
     * This may suspend or throw; the caller turns an exception into a refusal.
     */
    suspend fun handle(action: ConversationAction): ConversationActionResult
}
