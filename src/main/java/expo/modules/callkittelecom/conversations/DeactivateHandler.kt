/*
 * Attempts the guarded core hold and throws TimeoutCancellationException if it runs longer than
 * 4.5 seconds.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.withTimeout

internal class DeactivateHandler(private val engine: ConversationEngine, private val id: String, private val call: ConversationEngine.Call) {
  suspend operator fun invoke() = withTimeout(4500) { AdmitCoreHold(engine, id, call)() }
}
