/*
 * Records which answer stage failed and whether it timed out. snapshot always includes stage and
 * timedOut, and adds timeoutMs and reason only when they are non-null.
 */
package expo.modules.callkittelecom.conversations

data class NativeAnswerFailure(
    val stage: NativeAnswerStage,
    val timedOut: Boolean,
    val timeoutMs: Long? = null,
    val reason: NativeAnswerFailureReason? = null,
) {
    fun snapshot(): Map<String, Any> = buildMap {
        put("stage", stage.value)
        put("timedOut", timedOut)
        timeoutMs?.let { put("timeoutMs", it) }
        reason?.let { put("reason", it.value) }
    }
}
