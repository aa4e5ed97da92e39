/*
 * Decodes a push data map into an incoming call. PhonePushMessage.parse supplies the required
 * fields, and an optional JSON incomingCall descriptor adds media and caller maps. A push that
 * fails to parse yields null, and any other push yields Incoming.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import expo.modules.callkittelecom.conversations.CallPushDecoder
import expo.modules.callkittelecom.conversations.DecodedCallPush
import expo.modules.callkittelecom.conversations.IncomingCallPush

internal object PhoneV2Decoder : CallPushDecoder {
	override fun decode(data: Map<String, String>): DecodedCallPush? {
		val push = PhonePushMessage.parse(data) ?: return null
		// A missing or malformed descriptor becomes null instead of throwing, so media is null and
		// the caller is built from the push fields.
		val descriptor: JsonObject? = data["incomingCall"]
			?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
		val media = descriptor?.getAsJsonObject("media")?.let(PhoneV2Wire::objectMap)
		val caller = descriptor?.getAsJsonObject("caller")?.let(PhoneV2Wire::objectMap)
			?: mapOf(
				"handleType" to "generic",
				"value" to push.displayHandle,
				"displayName" to push.displayName.ifBlank {
					push.displayHandle.ifBlank { "Unknown caller" }
				},
			)
		// The server call id joins callId and generation, so callId "c1" with generation 3 gives
		// "c1:3".
		return DecodedCallPush.Incoming(
			IncomingCallPush(
				serverCallId = "${push.callId}:${push.generation}",
				eventId = push.invitationId,
				caller = caller,
				media = media,
				metadata = mapOf(
					"callId" to push.callId,
					"invitationId" to push.invitationId,
					"generation" to push.generation,
					"expiresAt" to push.expiresAt,
					"accountId" to push.accountId,
					"deviceId" to push.deviceId,
					"displayName" to push.displayName,
					"displayHandle" to push.displayHandle,
					"resourceSubject" to push.resourceSubject,
				),
				expiresAtMillis = push.expiresAt,
			),
		)
	}
}
