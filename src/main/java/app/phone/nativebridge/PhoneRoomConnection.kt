package app.phone.nativebridge

import android.content.Context
import com.google.gson.JsonObject

/**
 * A call's room on the media server, as the call-control server grants it: which call and
 * generation it belongs to, who this device is in the room, and how to reach the room.
 */
class PhoneRoomConnection(
  val callId: String,
  val generation: Long,
  val invitationId: String?,
  val participantIdentity: String,
  /** "incoming" or "outgoing". */
  val direction: String,
  /** Whether ending the call goes to the server before the room is left. */
  val endOnServerFirst: Boolean,
  /** Epoch milliseconds. */
  val expiresAt: Long,
  val displayName: String,
  val displayHandle: String,
  val media: PhoneCallMediaConnection,
) {
  /** The record that controls this call: the device's own enrollment. */
  @Suppress("UNUSED_PARAMETER")
  fun controlRecord(context: Context, base: PhoneDeviceEnrollmentStore.Record): PhoneDeviceEnrollmentStore.Record = base

  companion object {
    /** Reads a connection handed over by JS; anything missing or mistyped throws. */
    fun parse(values: Map<String, Any?>): PhoneRoomConnection {
      fun text(map: Map<*, *>, key: String) = (map[key] as? String)?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("Invalid room connection: $key.")
      fun number(key: String) = (values[key] as? Number)?.toLong()
        ?: throw IllegalArgumentException("Invalid room connection: $key.")
      val media = values["media"] as? Map<*, *> ?: throw IllegalArgumentException("Invalid room connection: media.")
      val backend = text(media, "backend")
      require(backend in PhoneCallMediaTransports.supportedBackends) { "Unsupported media backend." }
      return PhoneRoomConnection(
        callId = text(values, "callId"),
        generation = number("generation"),
        invitationId = values["invitationId"] as? String,
        participantIdentity = text(values, "participantIdentity"),
        direction = text(values, "direction"),
        endOnServerFirst = values["endOnServerFirst"] as? Boolean ?: true,
        expiresAt = number("expiresAt"),
        displayName = values["displayName"] as? String ?: "",
        displayHandle = values["displayHandle"] as? String ?: "",
        media = PhoneCallMediaConnection(backend, text(media, "serverUrl"), text(media, "participantToken")),
      )
    }

    /** Reads a connection from a server response. */
    fun parse(json: JsonObject): PhoneRoomConnection = parse(PhoneV2Wire.objectMap(json))
  }
}
