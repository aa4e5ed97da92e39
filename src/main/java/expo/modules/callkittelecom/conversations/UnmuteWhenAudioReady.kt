/*
 * Awaits audio readiness without holding the lock, then under serial unmutes the session only if
 * desiredMuted is false by then.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun NativeMediaController.unmuteWhenAudioReady(scope: CoroutineScope, audioReady: suspend () -> Unit) {
  audioReady()
  serial.withLock {
    scope.ensureActive()
    check(!closed)
    if (!desiredMuted) session?.setMuted(false)
  }
}
