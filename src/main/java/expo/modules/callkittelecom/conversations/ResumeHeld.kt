/*
 * Awaits audio, then under serial unholds the session and reapplies desiredMuted.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun NativeMediaController.resumeHeld(scope: CoroutineScope, audioReady: suspend () -> Unit) {
  audioReady()
  serial.withLock {
    scope.ensureActive()
    // Throws IllegalStateException if the controller closed or is marked held.
    check(!closed && !held)
    session?.setHeld(false)
    session?.setMuted(desiredMuted)
  }
}
