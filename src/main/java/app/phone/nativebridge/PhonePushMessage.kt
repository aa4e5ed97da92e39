/*
 * Validates a string map and builds a PhonePushMessage from it, or returns null; each failed check
 * throws inside runCatching and is turned into null.
 */
package app.phone.nativebridge

data class PhonePushMessage(
  val callId: String,
  val invitationId: String,
  val generation: Long,
  val expiresAt: Long,
  val displayName: String,
  val displayHandle: String,
  val accountId: String,
  val deviceId: String,
  val resourceSubject: String? = null,
) {
  companion object {
    fun parse(data: Map<String, String>): PhonePushMessage? {
      return runCatching {
        check(data["type"] == "phone.call")
        // Generation must lie in 1 until 9_007_199_254_740_992, so "0" or "abc" fails.
        val generation = data["generation"]?.toLongOrNull()
          ?.takeIf { it in 1L until 9_007_199_254_740_992L }
          ?: error("Invalid generation")
        val expiresAt = data["expiresAt"]?.toLongOrNull()
          ?.takeIf { it > 0 }
          ?: error("Invalid expiry")
        // Absent stays null; a present value that is not workspace: plus 64 lowercase hex
        // characters rejects the whole map.
        val resourceSubject = data["resourceSubject"]?.also {
          check(Regex("^workspace:[a-f0-9]{64}$").matches(it))
        }
        // Missing display fields become empty and long ones are cut to 160 characters, never
        // rejected.
        PhonePushMessage(
          callId = requireId(data, "callId"),
          invitationId = requireId(data, "invitationId"),
          generation = generation,
          expiresAt = expiresAt,
          displayName = (data["displayName"] ?: "").take(160),
          displayHandle = (data["displayHandle"] ?: "").take(160),
          accountId = requireId(data, "accountId"),
          deviceId = requireId(data, "deviceId"),
          resourceSubject = resourceSubject,
        )
      }.getOrNull()
    }

    private fun requireId(map: Map<String, String>, key: String): String {
      return map[key]?.takeIf { it.isNotBlank() && it.length <= 256 }
        ?: error("Missing $key")
    }
  }
}
