/*
 * Waits on the lifetime for at most 1500 ms, then throws TimeoutCancellationException.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.withTimeout

internal suspend fun NativeMediaController.joinLifetimeWithTimeout() {
  withTimeout(1500L) {
    joinLifetime()
  }
}
