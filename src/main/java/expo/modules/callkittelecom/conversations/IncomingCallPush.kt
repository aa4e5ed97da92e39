/*
 * Holds a decoded incoming-call push; payload() copies every field into a string-keyed map,
 * keeping null entries for an absent caller, media or expiry.
 */
package expo.modules.callkittelecom.conversations

data class IncomingCallPush(
    val serverCallId: String,
    val eventId: String,
    val caller: Map<String, Any?>?,
    val hasVideo: Boolean = false,
    val media: Map<String, Any?>? = null,
    val metadata: Map<String, Any?> = emptyMap(),
    val expiresAtMillis: Long? = null,
) {
    internal fun payload(): Map<String, Any?> = mapOf(
        "serverCallId" to serverCallId,
        "eventId" to eventId,
        "caller" to caller,
        "hasVideo" to hasVideo,
        "media" to media,
        "metadata" to metadata,
        "expiresAtMillis" to expiresAtMillis,
    )
}
