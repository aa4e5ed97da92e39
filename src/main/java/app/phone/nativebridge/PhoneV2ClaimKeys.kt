package app.phone.nativebridge

import java.util.UUID

/** Claim keys: each claim attempt of an owner sends its own key. */
internal object PhoneV2ClaimKeys {
  class Session(private val owner: String) {
    suspend fun <T> withFreshClaimKey(claim: suspend (String) -> T): T = claim("$owner:${UUID.randomUUID()}")
  }

  fun session(accountId: String, deviceId: String, generation: Long) = Session("$accountId:$deviceId:$generation")
}
