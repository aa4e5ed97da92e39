/*
 * Calls the controller's failed handler, unless the controller is already closed.
 */
package expo.modules.callkittelecom.conversations

internal class PrepareFailedNotifier(private val controller: NativeMediaController) {
  fun run() {
    if (!controller.closed) {
      controller.failed()
    }
  }
}
