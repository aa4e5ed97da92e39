/*
 * Passes a disconnection reason to the controller, unless the controller has already been closed.
 */
package expo.modules.callkittelecom.conversations

internal class PrepareDisconnectedNotifier(
  private val controller: NativeMediaController,
  private val reason: NativeMediaDisconnection
) {
  fun run() {
    if (!controller.closed) {
      controller.disconnected(reason)
    }
  }
}
