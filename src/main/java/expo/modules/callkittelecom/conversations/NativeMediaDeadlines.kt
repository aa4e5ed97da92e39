/*
 * Keeps the latest timeout error and its limit as a coroutine context element, so a later failure
 * can be traced back to that deadline through cause chains.
 */
package expo.modules.callkittelecom.conversations

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.TimeoutCancellationException

class NativeMediaDeadlines : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<NativeMediaDeadlines>

  private var expired: Pair<TimeoutCancellationException, Long>? = null

  @Synchronized
  fun record(error: TimeoutCancellationException, timeoutMs: Long) {
    // Each call replaces the earlier record, so only the latest timeout is kept.
    expired = error to timeoutMs
  }

  // Returns the recorded timeout only if the error's cause chain meets the recorded timeout's cause chain.
  @Synchronized
  fun timeoutMs(error: Throwable): Long? {
    val record = expired ?: return null
    // Matching uses identity (===), so an equal but distinct exception does not count.
    return if (generateSequence(error) { it.cause }.any { cause ->
        generateSequence<Throwable>(record.first) { it.cause }.any { it === cause }
      }) {
      record.second
    } else {
      null
    }
  }
}
