/*
 * Handles a DisconnectCause by running EndOnDisconnect for one call, with a 4500 ms limit.
 */
package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause
import kotlinx.coroutines.withTimeout

internal class DisconnectHandler(
  private val engine: ConversationEngine,
  private val id: String,
  private val call: ConversationEngine.Call,
) : suspend (DisconnectCause) -> Unit {
  override suspend fun invoke(cause: DisconnectCause) {
    // On timeout, the work is cancelled and TimeoutCancellationException leaves invoke.
    withTimeout(
      4500L,
      EndOnDisconnect(engine, id, call, cause),
    )
  }
}
