/*
 * One observed hold or mute step for a conversation, timed in nanoseconds.
 */
package expo.modules.callkittelecom.conversations

data class NativeControlObservation(
    val conversationId: String,
    val kind: NativeControlKind,
    val closed: Boolean,
    val point: NativeControlPoint,
    val atNs: Long,
    val origin: NativeActionOrigin = NativeActionOrigin.APP,
)
