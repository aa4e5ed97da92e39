/*
 * Tracks the current audio endpoint around a video upgrade and records a receiver-to-speaker
 * switch seen after upgrading(), so takeRestore() reports it at most once. Call upgrading() first,
 * then pass each endpoint to observed(); cancelUpgrade() or selected() stop the wait.
 */
package expo.modules.callkittelecom.conversations

class VideoUpgradeRoute {
  private var endpoint: Endpoint? = null
  private var automaticSpeaker: Endpoint? = null
  private var awaitingSpeaker = false

  fun upgrading() {
    val current = endpoint
    awaitingSpeaker = current == null || current.kind == Kind.RECEIVER
    automaticSpeaker = null
  }

  fun cancelUpgrade() {
    awaitingSpeaker = false
  }

  fun selected() {
    awaitingSpeaker = false
    automaticSpeaker = null
  }

  fun observed(value: Endpoint): Boolean {
    if (value == endpoint) return false
    // While waiting with no endpoint known yet, a first receiver is only recorded and the wait
    // stays open, so a later switch to speaker still counts.
    if (awaitingSpeaker && endpoint == null && value.kind == Kind.RECEIVER) {
      endpoint = value
      return false
    }
    val restore = if (awaitingSpeaker && endpoint?.kind == Kind.RECEIVER && value.kind == Kind.SPEAKER) value else null
    automaticSpeaker = restore
    awaitingSpeaker = false
    endpoint = value
    return restore != null
  }

  fun takeRestore(): Boolean {
    val shouldRestore = automaticSpeaker == endpoint && automaticSpeaker != null
    automaticSpeaker = null
    if (shouldRestore) awaitingSpeaker = false
    return shouldRestore
  }

  data class Endpoint(val id: String, val kind: Kind)

  enum class Kind {
    RECEIVER,
    SPEAKER,
    PRIVATE,
    OTHER
  }
}
