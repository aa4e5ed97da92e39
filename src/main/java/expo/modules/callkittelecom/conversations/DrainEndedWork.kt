/*
 * Waits until the call is ready, then finishes it with its incoming intent's reason, or marks it
 * failed on error.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CancellationException

internal suspend fun drainEndedWork(current: ConversationEngine.Call, engine: ConversationEngine, id: String) {
  try {
    current.ready.await()
    // Stops if the call was replaced or removed meanwhile.
    if (engine.calls[id] != current) return
    engine.finish(id, current.incoming!!.intent!!.payload.reason)
  } catch (cancellation: CancellationException) {
    // Rethrown so that cancellation is never recorded as failure.
    throw cancellation
  } catch (error: Exception) {
    if (engine.calls[id] == current) engine.terminal(id, "failed")
  }
}
