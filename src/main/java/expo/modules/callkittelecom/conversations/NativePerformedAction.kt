/*
 * Represents a call action performed natively. fields() turns each case into a map whose "kind"
 * string names the case, plus its payload such as held, muted or the tone digits.
 */
package expo.modules.callkittelecom.conversations

internal sealed interface NativePerformedAction {
    data object Start : NativePerformedAction
    data object Answer : NativePerformedAction
    data object End : NativePerformedAction
    data class Hold(val held: Boolean) : NativePerformedAction
    data class Mute(val muted: Boolean) : NativePerformedAction
    data class Tones(val digits: String) : NativePerformedAction

    fun fields(): Map<String, Any> =
        when (this) {
            Start -> mapOf("kind" to "start")
            Answer -> mapOf("kind" to "answer")
            End -> mapOf("kind" to "end")
            is Hold -> mapOf("kind" to "hold", "held" to held)
            is Mute -> mapOf("kind" to "mute", "muted" to muted)
            is Tones -> mapOf("kind" to "tones", "digits" to digits)
        }
}
