/*
 * Forwards a connection-state change to the controller, and drops it once the controller is
 * closed.
 */
package expo.modules.callkittelecom.conversations

internal class PrepareConnectionNotifier(
  private val controller: NativeMediaController,
  private val state: NativeMediaConnection
) {
  fun run() {
    if (!controller.closed) {
      controller.connectionChanged(state)
    }
  }
}
