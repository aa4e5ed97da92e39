package expo.modules.callkittelecom.conversations

/**
 * Why a call ended with reason `failed`: the shape of the `failure` object built by
 * [conversationEnd]. Carries no free-text detail: `kind` is the discriminator and `cause` is set
 * for the `filtered` group only. For [MEDIA], [conversationEnd] also adds the `mediaFailure`
 * snapshot.
 */
enum class EndedFailure(
    val kind: String,
    val cause: NativeIncomingFilterReason? = null,
) {
    /** A consumer handler failure whose code is one of the handler codes, see [Companion.ofHandler]. */
    NOT_PLACED(kind = "notPlaced"),

    /** A media failure, with the `mediaFailure` snapshot attached by [conversationEnd]. */
    MEDIA(kind = "media"),

    FRAMEWORK_RESET(kind = "frameworkReset"),

    CONNECT_TIMED_OUT(kind = "connectTimedOut"),

    SERVER(kind = "server"),

    /** A filtered call, one constant per [NativeIncomingFilterReason]. */
    FILTERED_DND(kind = "filtered", cause = NativeIncomingFilterReason.DO_NOT_DISTURB),
    /**
     * Three constants share kind "filtered" and differ only in cause, so compare constants rather
     * than kind.
     */
    FILTERED_BLOCK_LIST(kind = "filtered", cause = NativeIncomingFilterReason.BLOCK_LIST),
    FILTERED_OTHER(kind = "filtered", cause = NativeIncomingFilterReason.OTHER);

    companion object {
        /** Handler failure codes that are classified as [NOT_PLACED]. */
        private val HANDLER_NON_FAILURE_CODES = setOf("deadline_exceeded", "handler_failed", "refused")

        /**
         * Classifies a handler failure: [NOT_PLACED] for a [ConversationFailure] with one of the
         * handler codes, null otherwise.
         */
        fun ofHandler(error: Throwable): EndedFailure? {
            // Any other Throwable, or a ConversationFailure with another code, yields null.
            val code = (error as? ConversationFailure)?.code ?: return null
            return if (code in HANDLER_NON_FAILURE_CODES) NOT_PLACED else null
        }

        /**
         * Covers every NativeIncomingFilterReason, so adding a reason without a constant here
         * fails to compile.
         */
        fun filtered(reason: NativeIncomingFilterReason): EndedFailure = when (reason) {
            NativeIncomingFilterReason.DO_NOT_DISTURB -> FILTERED_DND
            NativeIncomingFilterReason.BLOCK_LIST -> FILTERED_BLOCK_LIST
            NativeIncomingFilterReason.OTHER -> FILTERED_OTHER
        }
    }
}

internal fun conversationEnd(
    at: String,
    reason: String,
    failure: EndedFailure?,
    mediaFailure: NativeAnswerFailure? = null,
): Map<String, Any> {
    // The failure object is built only for reason "failed" with a failure given. Otherwise
    // mediaFailure is ignored as well.
    if (reason != "failed" || failure == null) return mapOf("at" to at, "reason" to reason)
    val detail = buildMap<String, Any> {
        put("kind", failure.kind)
        failure.cause?.let { put("cause", it.value) }
        // Snapshot entries go into the same map after kind and cause, so a snapshot key with the
        // same name replaces them.
        if (failure == EndedFailure.MEDIA) mediaFailure?.snapshot()?.let { putAll(it) }
    }
    return mapOf("at" to at, "reason" to reason, "failure" to detail)
}

/**
 * An end without a failure map is returned unchanged.
 */
internal fun Map<String, Any>.withRemainingPlatformCall(): Map<String, Any> {
    if (this["reason"] != "failed") return this
    @Suppress("UNCHECKED_CAST")
    val failure = this["failure"] as? Map<String, Any> ?: return this
    return this + ("failure" to failure + mapOf("platformCallRemaining" to true))
}

/**
 * Returns the same map when the flag is absent, whatever the reason.
 */
internal fun Map<String, Any>.withoutRemainingPlatformCall(): Map<String, Any> {
    @Suppress("UNCHECKED_CAST")
    val failure = this["failure"] as? Map<String, Any> ?: return this
    if (failure["platformCallRemaining"] != true) return this
    return this + ("failure" to failure - "platformCallRemaining")
}
