/*
 * Holds a decoded call-ended push and exposes its three fields as a string-keyed map.
 */
package expo.modules.callkittelecom.conversations

data class EndedCallPush(
    val serverCallId: String,
    val eventId: String,
    val reason: String,
) {
    internal fun payload(): Map<String, Any> = mapOf(
        "serverCallId" to serverCallId,
        "eventId" to eventId,
        "reason" to reason,
    )
}
