/*
 * Waits for the call's permit, then unholds the call through a core command if it is still current
 * and supports hold.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope

internal class UnholdAfterPermit(
  private val call: ConversationEngine.Call,
  private val engine: ConversationEngine,
  private val id: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A false permit makes check throw IllegalStateException, so no unhold is sent.
    check(call.permitted.await())
    if (engine.calls[id] == call && call.capabilities.supportsHold) {
      engine.coreCommand(id, NativePerformedAction.Hold(false), UnholdAction(engine, id))
    }
  }
}
