/*
 * Turns call data received from the wire into plain maps. objectMap recursively converts a Gson
 * object into Kotlin values. media reads the participant token's payload, checks that it grants a
 * room to this identity, and returns the connection fields. endedReason reduces a remote status to
 * one of five ended reasons.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Base64

internal object PhoneV2Wire {
  /**
   * Numbers stay Gson Number instances. An array value throws IllegalStateException through
   * error().
   */
  fun objectMap(json: JsonObject): Map<String, Any?> =
      json.entrySet().associate { (key, value) ->
        key to when {
          value.isJsonNull -> null
          value.isJsonObject -> objectMap(value.asJsonObject)
          value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> value.asBoolean
          value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asNumber
          value.isJsonPrimitive -> value.asString
          else -> error("Unsupported call wire field.")
        }
      }

  fun media(connection: PhoneRoomConnection): Map<String, Any?> {
    // Only the middle, payload part of the three-part token is decoded and read.
    val parts = connection.media.participantToken.split('.')
    check(parts.size == 3) { "Invalid room grant." }
    // The token payload must grant a room to this participant's identity.
    val payload = JsonParser.parseString(
      String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
    ).asJsonObject
    val room = payload.getAsJsonObject("video")?.get("room")?.asString
    check(!room.isNullOrBlank() && payload.get("sub")?.asString == connection.participantIdentity) {
      "Room grant identity mismatch."
    }
    // expiresAt is the earlier of connection.expiresAt / 1000 and the token's exp. For example,
    // 1_700_000_000_000 / 1000 = 1_700_000_000 against an exp of 1_699_999_000 gives
    // 1_699_999_000. A missing exp throws.
    return mapOf(
      "provider" to "livekit",
      "url" to connection.media.serverUrl,
      "room" to room,
      "identity" to connection.participantIdentity,
      "token" to connection.media.participantToken,
      "expiresAt" to kotlin.math.min(connection.expiresAt / 1_000L, payload.get("exp").asLong)
    )
  }

  /**
   * A null or unlisted status maps to "remoteEnded".
   */
  fun endedReason(status: String?): String = when (status) {
    "answered", "claimed", "answeredElsewhere" -> "answeredElsewhere"
    "declined", "declinedElsewhere" -> "declinedElsewhere"
    "expired", "unanswered" -> "unanswered"
    "failed" -> "failed"
    else -> "remoteEnded"
  }
}
