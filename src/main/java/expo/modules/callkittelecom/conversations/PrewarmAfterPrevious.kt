/*
 * Waits for the previous control to close, then prepares again.
 */
package expo.modules.callkittelecom.conversations

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun NativeMediaController.prewarmAfterPrevious(previous: NativeMediaControl?) {
  try {
    previous?.awaitClosed()
  } catch (error: Exception) {
    // If this coroutine was cancelled, this throws cancellation instead of wrapping the error.
    coroutineContext.ensureActive()
    throw NativePrejoinRetirementFailure(error)
  }
  prepare(true)
}
