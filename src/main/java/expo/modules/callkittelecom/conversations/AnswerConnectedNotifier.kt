/*
 * Tells the controller the answered call is connected, but only while the controller is still
 * open.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope

internal class AnswerConnectedNotifier(private val controller: NativeMediaController) {
  suspend operator fun CoroutineScope.invoke() {
    if (!controller.closed) {
      controller.connected()
    }
  }
}
