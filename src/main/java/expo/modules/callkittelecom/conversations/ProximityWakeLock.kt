/*
 * Exposes a proximity wake lock through paired acquire and release calls.
 */
package expo.modules.callkittelecom.conversations

interface ProximityWakeLock {
    fun acquire()
    fun release()
}
