/*
 * The two call controls, hold and mute, that observations describe.
 */
package expo.modules.callkittelecom.conversations

enum class NativeControlKind {
    HOLD,
    MUTE,
}
