/*
 * The three points at which a control change can be observed.
 */
package expo.modules.callkittelecom.conversations

enum class NativeControlPoint {
    REQUESTED,
    PLATFORM_ACKNOWLEDGED,
    COMPLETED,
}
