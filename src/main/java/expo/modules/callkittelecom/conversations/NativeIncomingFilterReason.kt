/*
 * Filter categories; emit matches each value against an outcome's reason string.
 */
package expo.modules.callkittelecom.conversations

enum class NativeIncomingFilterReason(val value: String) {
    DO_NOT_DISTURB("doNotDisturb"),
    BLOCK_LIST("blockList"),
    OTHER("other"),
}
