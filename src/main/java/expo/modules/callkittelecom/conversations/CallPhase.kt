/*
 * The three notification phases that are passed to a notification customizer.
 */
package expo.modules.callkittelecom.conversations

public enum class CallPhase {
    RINGING,
    ONGOING,
    ENDING,
}
