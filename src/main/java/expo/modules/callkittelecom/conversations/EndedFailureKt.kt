@file:JvmName("EndedFailureKt")

package expo.modules.callkittelecom.conversations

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
