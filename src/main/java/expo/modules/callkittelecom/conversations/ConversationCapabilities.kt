package expo.modules.callkittelecom.conversations

/** Platform capabilities for one conversation backend. */
internal data class ConversationCapabilities(
  val supportsHold: Boolean = true,
  val supportsTones: Boolean = false,
  val supportsVideo: Boolean = true,
  /** Native media carries the call, so tones can be sent through it. */
  val mediaConnectionReady: Boolean = false,
  /** Telecom took the app's video registration on this SDK. */
  val videoRegistered: Boolean = true,
) {
  val tonesAvailable: Boolean
    get() = supportsTones || mediaConnectionReady

  val videoUpgradeAvailable: Boolean
    get() = supportsVideo && videoRegistered

  /** Telecom capability flags: 2 when hold is supported, otherwise none. */
  val telecom: Int
    get() = if (supportsHold) 2 else 0

  /**
   * Merge is always reported false, whatever the backend supports.
   */
  fun snapshot(): Map<String, Boolean> = mapOf(
    "hold" to supportsHold,
    "merge" to false,
    "tones" to tonesAvailable,
    "video" to videoUpgradeAvailable,
  )

  /**
   * Each require throws IllegalStateException("unsupported") when the capability is off.
   */
  fun requireHold() {
    check(supportsHold) { "unsupported" }
  }

  fun requireTones() {
    check(tonesAvailable) { "unsupported" }
  }

  fun requireVideo() {
    check(videoUpgradeAvailable) { "unsupported" }
  }
}
