/*
 * Runs the controller's suspending prepare step, so it must be invoked from a coroutine.
 */
package expo.modules.callkittelecom.conversations

internal class PrewarmPrepare(private val controller: NativeMediaController) {
  suspend fun run() {
    controller.prepare()
  }
}
