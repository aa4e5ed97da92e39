/*
 * Callback that receives each NativeControlObservation as it is reported.
 */
package expo.modules.callkittelecom.conversations

interface NativeControlObserver {
    fun observed(value: NativeControlObservation)
}
