/*
 * One incoming-call result, tagged with the event and server call ids taken from its payload.
 */
package expo.modules.callkittelecom.conversations

internal data class NativeIncomingOutcome(
    val eventId: String,
    val serverCallId: String,
    val result: NativeIncomingResult,
)
