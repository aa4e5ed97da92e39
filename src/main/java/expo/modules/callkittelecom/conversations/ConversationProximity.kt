package expo.modules.callkittelecom.conversations

import android.content.Context
import android.os.PowerManager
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

fun proximityWakeLock(context: Context): ProximityWakeLock? {
  val powerManager = context.getSystemService(PowerManager::class.java)
  // Null when the device lacks proximity support; ConversationProximity then never holds a lock.
  if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return null
  val wakeLock = powerManager.newWakeLock(
    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
    "Conversations:Proximity"
  )
  // Not reference-counted, so one release undoes any number of acquires.
  wakeLock.setReferenceCounted(false)
  return object : ProximityWakeLock {
    override fun acquire() = wakeLock.acquire()
    override fun release() = wakeLock.release()
  }
}
