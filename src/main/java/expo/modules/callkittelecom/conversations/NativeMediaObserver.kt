/*
 * Single-callback interface for NativeMediaSignal values; as a fun interface, a lambda can
 * implement it.
 */
package expo.modules.callkittelecom.conversations

fun interface NativeMediaObserver {
    fun onSignal(signal: NativeMediaSignal)
}
