/*
 * Holds the identity of one ringing invitation. It can check whether the caller's key, epoch and
 * authorization still match and the call is still incoming and not being answered. It can also
 * check whether a server response ends the ring for this exact invitation.
 */
package app.phone.nativebridge

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Remembers a pending incoming invitation and tells when it is still current. */
class PhonePendingInvitation(
  private val key: String,
  private val epoch: Long,
  private val authorization: String,
  private val callId: String,
  private val generation: Long,
  private val invitationId: String
) {
  fun isCurrent(
    currentKey: String?,
    currentEpoch: Long,
    currentAuthorization: String?,
    status: String,
    answering: Boolean
  ) = key == currentKey && epoch == currentEpoch &&
      authorization == currentAuthorization && status == "incoming" && !answering

  /**
   * Dismisses only when callId and invitationId are JSON strings that match, generation is a JSON
   * number equal to the stored one, and ringing is the boolean false. A missing field or one of
   * the wrong type, such as "generation":"3" sent as a string, gives false.
   */
  fun shouldDismiss(response: JsonObject): Boolean {
    return runCatching {
      val sentGeneration = response.get("generation")?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        ?.takeIf(JsonPrimitive::isNumber)?.asString?.toLongOrNull()
      val ringing = response.get("ringing")?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        ?.takeIf(JsonPrimitive::isBoolean)?.asBoolean
      response.stringField("callId") == callId &&
        response.stringField("invitationId") == invitationId &&
        sentGeneration == generation &&
        ringing == false
    }.getOrDefault(false)
  }

  private fun JsonObject.stringField(name: String) =
    get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
      ?.takeIf(JsonPrimitive::isString)?.asString
}
