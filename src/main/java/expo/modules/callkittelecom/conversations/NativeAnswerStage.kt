/*
 * Answer stages in order, each with its reported name and a phase from 1 to 3.
 */
package expo.modules.callkittelecom.conversations

enum class NativeAnswerStage(val value: String, val phase: Long) {
    PREPARE("prepare", 1),
    AUDIO_SESSION("audioSession", 2),
    ACTIVATE("activate", 3),
}
