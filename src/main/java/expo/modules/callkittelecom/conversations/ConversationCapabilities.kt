package expo.modules.callkittelecom.conversations

/** Platform capabilities for one conversation backend. */
internal data class ConversationCapabilities(
  val supportsHold: Boolean = true,
  val supportsTones: Boolean = false,
  val supportsVideo: Boolean = true,
) {
  /** Telecom capability flags: 2 when hold is supported, otherwise none. */
  val telecom: Int
    get() = if (supportsHold) 2 else 0

  /**
   * Merge is always reported false, whatever the backend supports.
   */
  fun snapshot(): Map<String, Boolean> = mapOf(
    "hold" to supportsHold,
    "merge" to false,
    "tones" to supportsTones,
    "video" to supportsVideo,
  )

  /**
   * Each require throws IllegalStateException("unsupported") when the capability is off.
   */
  fun requireHold() {
    check(supportsHold) { "unsupported" }
  }

  fun requireTones() {
    check(supportsTones) { "unsupported" }
  }

  fun requireVideo() {
    check(supportsVideo) { "unsupported" }
  }
}
