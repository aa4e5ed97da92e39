/*
 * Closed set of ways a report can end, so a when over it needs no else branch.
 */
package expo.modules.callkittelecom.conversations

/** Outcome of reporting an incoming call natively. */
internal sealed interface NativeIncomingResult {
    data class Reported(val id: String) : NativeIncomingResult
    data class Filtered(val filter: NativeIncomingFilter) : NativeIncomingResult
    data object AtCapacity : NativeIncomingResult
    /**
     * emit sets code to "conversation" when the outcome has none.
     */
    data class Failed(val code: String, val nativeCode: String?) : NativeIncomingResult
}
