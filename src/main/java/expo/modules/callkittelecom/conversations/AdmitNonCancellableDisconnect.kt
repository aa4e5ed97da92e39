/*
 * Runs the core disconnect under NonCancellable, so its suspending steps still complete, and can
 * still signal, after the calling coroutine is cancelled.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class AdmitNonCancellableDisconnect(private val engine: ConversationEngine, private val call: ConversationEngine.Call, private val scope: CallControlScope) {
  suspend operator fun invoke() = withContext(NonCancellable) { AdmitCoreDisconnect(engine, call, scope)() }
}
