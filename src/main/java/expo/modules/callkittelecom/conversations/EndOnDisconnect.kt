/*
 * Decides how a disconnect ends a call: finish a pending local end, mark it terminal with a
 * reason, or send an End core command. The checks run in order, and the first match returns.
 */
package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope

internal class EndOnDisconnect(
  private val engine: ConversationEngine,
  private val id: String,
  private val call: ConversationEngine.Call,
  private val cause: DisconnectCause,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Ignores the disconnect if the call is stale or already terminal.
    if (engine.calls[id] != call || call.terminal) return
    val receipt = call.receipts[NativePerformedAction.End]
    // An End receipt that completed remotely finishes the local end already under way.
    if (call.localEndPending && receipt?.completedRemotely == true) {
      engine.completePendingLocalEnd(id, call)
      return
    }
    if (call.ending || call.incoming?.intent != null) {
      val intent = call.incoming?.intent
      // The reason is the endReason state first, then the incoming payload reason, then "failed".
      val reason = call.state["endReason"] as? String ?: intent?.payload?.reason ?: "failed"
      engine.terminal(id, reason)
      return
    }
    // The cause is trusted as a remote end only when no local disconnect has started.
    if (!call.disconnect.started && cause.code == DisconnectCause.REMOTE) {
      call.nonActionEnd = true
      engine.terminal(id, "remoteEnded")
      return
    }
    if (!call.disconnect.started && cause.code == DisconnectCause.ERROR) {
      call.nonActionEnd = true
      call.failure = EndedFailure.FRAMEWORK_RESET
      engine.terminal(id, "failed")
      return
    }
    // Any other case is routed as a system-originated End command.
    engine.coreCommand(id, NativePerformedAction.End, EndAction(engine, id))
  }
}
