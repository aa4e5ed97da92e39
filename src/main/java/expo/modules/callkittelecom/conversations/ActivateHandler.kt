/*
 * Runs UnholdAfterPermit for one call, with a 4500 ms limit on the whole step.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.withTimeout

internal class ActivateHandler(
  private val call: ConversationEngine.Call,
  private val engine: ConversationEngine,
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // If the wait plus unhold passes 4500 ms, this throws TimeoutCancellationException.
    withTimeout(
      4500L,
      UnholdAfterPermit(call, engine, id),
    )
  }
}
