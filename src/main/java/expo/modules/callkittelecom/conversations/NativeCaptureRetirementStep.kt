/*
 * Names the capture retirement steps, each tagged with a fixed numeric code.
 */
package expo.modules.callkittelecom.conversations

enum class NativeCaptureRetirementStep(val code: Long) {
    PUBLICATION_MUTE(1),
    UNPUBLISH(2),
    STOP_PREWARM(3),
    DISPOSE(4),
}
