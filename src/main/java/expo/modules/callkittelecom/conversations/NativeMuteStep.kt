/*
 * Maps each mute step to the pair of stages reported when that step starts and when it finishes.
 */
package expo.modules.callkittelecom.conversations

/**
 * measure emits entered before running the step's work and exited after it.
 */
internal enum class NativeMuteStep(
    val entered: NativeMediaStage,
    val exited: NativeMediaStage,
) {
    SERIAL(NativeMediaStage.MUTE_SERIAL_ENTERED, NativeMediaStage.MUTE_SERIAL_EXITED),
    SESSION(NativeMediaStage.MUTE_SESSION_ENTERED, NativeMediaStage.MUTE_SESSION_EXITED),
    PUBLICATION(
        NativeMediaStage.MUTE_PUBLICATION_ENTERED,
        NativeMediaStage.MUTE_PUBLICATION_EXITED,
    ),
    BOUNDARY(NativeMediaStage.MUTE_BOUNDARY_ENTERED, NativeMediaStage.MUTE_BOUNDARY_EXITED),
}
