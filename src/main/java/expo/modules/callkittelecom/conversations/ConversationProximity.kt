package expo.modules.callkittelecom.conversations

import android.telecom.CallEndpoint

/**
 * Holds the proximity wake lock while an earpiece-routed call is active.
 * Any other route, an absent wake lock, an inactive call, and a call with no
 * reported route all release it.
 */
class ConversationProximity(private val lock: ProximityWakeLock?) {

  /**
   * Tracks the current state so acquire and release are called only on a change; repeated updates
   * do nothing.
   */
  private var held = false

  /**
   * @param endpointType a `CallEndpoint.TYPE_*` value, or null when no route
   * is known for this call.
   */
  fun update(active: Boolean, endpointType: Int?) {
    val shouldHold = active && endpointType == CallEndpoint.TYPE_EARPIECE && lock != null
    if (held == shouldHold) return
    if (shouldHold) lock?.acquire() else lock?.release()
    held = shouldHold
  }
}
