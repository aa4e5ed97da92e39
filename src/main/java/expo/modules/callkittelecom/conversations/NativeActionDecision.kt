/*
 * Pairs an action result with an optional failure cause and maps it to the ConversationFailure
 * code that a rejected action reports.
 */
package expo.modules.callkittelecom.conversations

/** @docs:api {"module":"callkit-telecom","section":"actions","kind":"NativeActionDecision","fields":[{"name":"result","type":"ConversationActionResult"},{"name":"failure","type":"Failure","optional":true}]} */
data class NativeActionDecision(
    val result: ConversationActionResult,
    val failure: Failure? = null
) {
    enum class Failure { TIMED_OUT, HANDLER_FAILED }

    // Without a failure, the result is expected to be a refusal.
    fun rejection(): ConversationFailure = when (failure) {
        Failure.TIMED_OUT -> ConversationFailure("deadline_exceeded")
        Failure.HANDLER_FAILED -> ConversationFailure("handler_failed")
        // The cast throws ClassCastException for any result other than Refuse. The refusal's
        // reason becomes the failure message.
        null -> ConversationFailure("refused", message = (result as ConversationActionResult.Refuse).reason)
    }
}
