package expo.modules.callkittelecom.conversations

/**
 * How repeated acquire or release calls behave is left to each implementation.
 */
internal interface ProximityWakeLock {
    fun acquire()
    fun release()
}
