/*
 * Runs the locked close, throwing TimeoutCancellationException if it takes over 3000 ms.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.withTimeout

internal suspend fun NativeMediaController.closeSessionWithTimeout(reason: String) {
  withTimeout(3000L) {
    closeSessionLocked(reason)
  }
}
