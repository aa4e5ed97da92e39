package app.phone.nativebridge

import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request as HttpRequest
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Claims a ringing call for this device at the owner's call-control API, and asks for a call's
 * status when a claim's outcome is unknown. Failures surface as [PhoneNativeControlFailure]
 * (HTTP status) or as the I/O exception, a timeout included.
 */
internal object PhoneConversationClaim {
  class Args(
    val baseUrl: String,
    val accountId: String,
    val deviceId: String,
    val token: String,
    val conversationId: String,
    val ownerGeneration: Long,
    val callId: String,
    val legGeneration: Long,
    val invitationId: String,
    val mediaTransportId: String? = null,
    val mediaAttemptId: String? = null,
    val mediaOwner: String,
    val inviteBeforeServerMissing: Boolean = false,
  )

  /** One claim attempt: its arguments and the claim key that makes a retry safe. */
  class Request(val args: Args, val key: String)

  private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
    .retryOnConnectionFailure(false).build()

  suspend fun claim(request: Request): JsonObject = with(request.args) {
    post(baseUrl, token, "claim", request.key, PhoneV2ClaimRecovery.CLAIM_TIMEOUT_MILLIS, JsonObject().apply {
      addProperty("accountId", accountId)
      addProperty("deviceId", deviceId)
      addProperty("conversationId", conversationId)
      addProperty("ownerGeneration", ownerGeneration)
      addProperty("callId", callId)
      addProperty("generation", legGeneration)
      addProperty("invitationId", invitationId)
      addProperty("mediaTransportId", mediaTransportId)
      addProperty("mediaAttemptId", mediaAttemptId)
      addProperty("mediaOwner", mediaOwner)
      addProperty("inviteBeforeServerMissing", inviteBeforeServerMissing)
    })
  }

  /** The call's status, or null when the server has no body to tell. */
  suspend fun status(baseUrl: String, accountId: String, deviceId: String, token: String, callId: String): JsonObject? =
    post(baseUrl, token, "call-status", null, PhoneV2ClaimRecovery.RECONCILE_TIMEOUT_MILLIS, JsonObject().apply {
      addProperty("accountId", accountId)
      addProperty("deviceId", deviceId)
      addProperty("callId", callId)
    }).takeIf { it.size() > 0 }

  private suspend fun post(baseUrl: String, token: String, action: String, key: String?, timeoutMillis: Int, fields: JsonObject): JsonObject {
    val requestId = UUID.randomUUID().toString()
    fields.addProperty("action", action)
    fields.addProperty("clientRequestId", requestId)
    val request = HttpRequest.Builder().url("${baseUrl.trimEnd('/')}/v1/voice/native")
      .header("Authorization", "Bearer $token")
      .header("X-Phone-Request-ID", requestId)
      .apply { if (key != null) header("Idempotency-Key", key) }
      .post(fields.toString().toRequestBody("application/json".toMediaType())).build()
    return client.controlRequest(request, timeoutMillis, action)
  }
}
