package expo.modules.callkittelecom.conversations

/** Closed decision result: either proceed or refuse. */
sealed interface ConversationActionResult {
    data class Proceed(
        val media: Map<String, Any?>? = null
    ) : ConversationActionResult

    /**
     * An endReason outside the known set becomes "failed" through validEndReason.
     */
    data class Refuse(
        val reason: String,
        /** Requested end reason; checked by validEndReason. */
        val endReason: String = "failed"
    ) : ConversationActionResult
}
