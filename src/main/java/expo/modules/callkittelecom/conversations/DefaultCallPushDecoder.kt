/*
 * Turns a push data map into an incoming or ended call event, or null when it doesn't fit. The
 * messageType entry picks both the variant and the key holding a JSON payload. That payload is
 * converted recursively into plain maps and lists before its fields are read.
 */
package expo.modules.callkittelecom.conversations

import org.json.JSONArray
import org.json.JSONObject

object DefaultCallPushDecoder : CallPushDecoder {
    override fun decode(data: Map<String, String>): DecodedCallPush? {
        val messageType = data["messageType"] ?: return null
        // Camel-case and snake-case spellings are both accepted; any other type yields null.
        if (messageType !in setOf("incomingCall", "incoming_call", "callEnded", "call_ended")) return null
        // The payload JSON sits under a key equal to the message type itself, e.g.
        // data["callEnded"].
        val json = data[messageType] ?: return null
        val payload = value(JSONObject(json)) as Map<String, Any?>
        val serverCallId = payload["serverCallId"] as? String ?: return null
        val eventId = payload["eventId"] as? String ?: return null
        return if (messageType == "callEnded" || messageType == "call_ended") {
            DecodedCallPush.Ended(
                EndedCallPush(
                    serverCallId,
                    eventId,
                    payload["reason"] as? String ?: "remoteEnded",
                ),
            )
        } else {
            DecodedCallPush.Incoming(
                IncomingCallPush(
                    serverCallId,
                    eventId,
                    payload["caller"] as? Map<String, Any?>,
                    payload["hasVideo"] == true,
                    payload["media"] as? Map<String, Any?>,
                    payload["metadata"] as? Map<String, Any?> ?: emptyMap(),
                    (payload["expiresAtMillis"] as? Number)?.toLong(),
                ),
            )
        }
    }

    private fun value(input: Any?): Any? = when (input) {
        // JSONObject.NULL is matched before the type checks, so JSON nulls become Kotlin null.
        JSONObject.NULL -> null
        is JSONObject -> input.keys().asSequence().associateWith { value(input[it]) }
        is JSONArray -> (0 until input.length()).map { value(input[it]) }
        else -> input
    }
}
