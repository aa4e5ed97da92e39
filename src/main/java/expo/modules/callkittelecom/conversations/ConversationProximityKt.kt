@file:JvmName("ConversationProximityKt")

package expo.modules.callkittelecom.conversations

import android.content.Context
import android.os.PowerManager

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
