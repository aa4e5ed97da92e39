/*
 * Lists the timed close steps and maps each to the media stage that NativeCloseTrace.measure
 * signals. That signal is sent whether the step finishes or throws.
 */
package expo.modules.callkittelecom.conversations

enum class NativeCloseStep(
    val stage: NativeMediaStage,
) {
    LIFETIME_JOIN(NativeMediaStage.CLOSE_LIFETIME_JOINED),
    SESSION(NativeMediaStage.CLOSE_SESSION_COMPLETED),
    OBSERVATION_DRAIN(NativeMediaStage.CLOSE_OBSERVATION_DRAINED),
    DISCONNECT_EMISSION(NativeMediaStage.CLOSE_DISCONNECT_EMITTED),
    TRACKS_AND_SINKS(NativeMediaStage.CLOSE_TRACKS_REMOVED),
    AUDIO_HOOKS(NativeMediaStage.CLOSE_AUDIO_HOOKS_CLOSED),
    ROOM_RELEASE(NativeMediaStage.CLOSE_ROOM_RELEASED),
}
