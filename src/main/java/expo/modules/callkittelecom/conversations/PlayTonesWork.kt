/*
 * Plays each queued DTMF digit on the controller's session in order, holding the controller's
 * serial lock for the whole sequence.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class PlayTonesWork(
  private val controller: NativeMediaController,
  private val tones: List<NativeDtmfDigit>
) {
  suspend fun run(scope: CoroutineScope) {
    controller.serial.withLock {
      tones.forEach { tone ->
        scope.ensureActive()
        // Rechecked before every digit, so closing, deactivating or holding the call midway aborts
        // the remaining tones with an exception.
        if (controller.closed || !controller.activated || controller.held) {
          throw IllegalStateException("invalid_arguments")
        }
        val session = controller.session ?: throw IllegalStateException("invalid_arguments")
        session.playTones(tone.digit)
      }
    }
  }
}
