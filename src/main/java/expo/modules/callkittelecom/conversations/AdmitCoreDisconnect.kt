/*
 * Disconnects the call's core session with a local disconnect cause, and only when the engine
 * reports the call removed does it signal a late core disconnect.
 */
package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope

internal class AdmitCoreDisconnect(private val engine: ConversationEngine, private val call: ConversationEngine.Call, private val scope: CallControlScope) {
  suspend operator fun invoke() {
    val outcome = engine.disconnectCore(call, scope, DisconnectCause(DisconnectCause.LOCAL))
    if (outcome == CoreDisconnectOutcome.REMOVED) engine.signal(call, NativeMediaStage.CORE_LATE_DISCONNECTED)
  }
}
