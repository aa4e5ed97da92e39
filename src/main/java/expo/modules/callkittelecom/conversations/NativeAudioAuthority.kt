/*
 * Suspends until the audio mode reads MODE_IN_COMMUNICATION while isAudioEligible still holds,
 * polling every 10 ms under withNativeMediaDeadline(1_500L). Losing eligibility throws
 * IllegalStateException, and a timeout runs timedOut before rethrowing.
 */
package expo.modules.callkittelecom.conversations

import android.media.AudioManager
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object NativeAudioAuthority {
  suspend fun await(
    isAudioEligible: () -> Boolean,
    mode: () -> Int,
    timedOut: () -> Unit = {}
  ) {
    try {
      withNativeMediaDeadline(1_500L) {
        while (isAudioEligible()) {
          if (mode() == AudioManager.MODE_IN_COMMUNICATION) {
            check(isAudioEligible()) { "Native call no longer owns audio" }
            return@withNativeMediaDeadline
          }
          delay(10L)
        }
        error("Native call no longer owns audio")
      }
    } catch (error: TimeoutCancellationException) {
      // If the caller's own coroutine was cancelled, this throws first, so timedOut runs only for
      // a deadline expiry.
      currentCoroutineContext().ensureActive()
      timedOut()
      throw error
    }
  }
}
