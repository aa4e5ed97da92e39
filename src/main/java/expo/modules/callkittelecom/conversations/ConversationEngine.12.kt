package expo.modules.callkittelecom.conversations

import android.os.Build
import android.telecom.DisconnectCause
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConversationEngine(
  private val jobs: CoroutineScope,
) {
  private var emit: (String, Map<String, Any?>) -> Unit
  private val calls = LinkedHashMap<String, Call>()
  private val actions: StartPlacementCoordinator

  private enum class Placement { PENDING, SUCCEEDED, FAILED }

  suspend fun tones(id: String, digits: String) {
    // Digits are parsed before the call lookup, so malformed digits are rejected even for an
    // unknown id.
    NativeDtmfDigit.parse(digits); val current = call(id); requireLive(current); current.capabilities.requireTones()
    // Tones may only be sent on a live, active call that is not on hold.
    fun requireActive() { requireLive(current); if (!current.active) throw IllegalStateException("invalid_arguments"); if ((current.state["status"] as? String) == "held") throw IllegalStateException("invalid_arguments") }
    requireActive()
    val voiceReceipt = NativeActionReceipt(id, NativeActionOrigin.APP, NativePerformedAction.Tones(digits))
    // Activity is checked again inside the action because the call can end or go on hold before it
    // runs.
    voiceReceipt.perform({ requireActive(); current.connection.sendTones(digits) }, { publish() }, emit)
  }

  suspend fun report(id: String, payload: Map<String, Any?>) {
    // An "ended" report is accepted on a call that is no longer live; every other type requires a
    // live call.
    val call = call(id); if (payload["type"] != "ended") requireLive(call)
    // Connection reports may be held back while the start placement is still pending.
    if (payload["type"] == "connecting" || payload["type"] == "connected") { val report = if (payload["type"] == "connected") PlacementConnectionReport.CONNECTED else PlacementConnectionReport.CONNECTING; if (actions.deferReport(id, report)) return; if (call.placement != Placement.SUCCEEDED) throw IllegalStateException("invalid_arguments") }
    when (payload["type"]) {
      "connecting" -> { if ((call.state["status"] as? String) in setOf("dialing", "connecting")) call.state["status"] = "connecting"; publish() }
      "connected" -> {
        if (call.state["status"] == "ringing") throw IllegalArgumentException("invalid_arguments")
        // The existing connectedAt is kept, so repeated "connected" reports never move the first
        // timestamp.
        call.connection.reportConnected { if (calls[id] === call) requireLive(call) }; if (call.state["status"] != "held") markConnected(call); call.timeout?.cancel(); call.state["connectedAt"] = call.state["connectedAt"] ?: Instant.now().toString(); publish()
      }
      "updated" -> { applyConversationUpdate({ payload["members"]?.let { call.state["members"] = it; publish() } }, { payload["video"]?.let { if (it !is Boolean) throw IllegalArgumentException("invalid_arguments"); it } }, { call.state["isVideo"] == true }, { setVideo(id, it, VideoChangeSource.SERVER) }); publish() }
      "ended" -> finish(id, payload["reason"] as? String ?: throw IllegalStateException("invalid_arguments"), failure = EndedFailure.SERVER)
      else -> throw IllegalStateException("invalid_arguments")
    }
  }

  /**
   * The identity checks skip a newer call that reuses this id. If finishing fails, the same call
   * is forced to "failed".
   */
  fun terminateLater(id: String, reason: String, failure: EndedFailure? = null) { val current = calls[id] ?: return; jobs.launch { try { if (calls[id] === current) finish(id, reason, failure) } catch (_: Exception) { if (calls[id] === current) terminal(id, "failed") } } }
  private suspend fun finish(id: String, reason: String, failure: EndedFailure? = null) {
    if (reason !in setOf("local", "remoteEnded", "failed", "unanswered", "answeredElsewhere", "declinedElsewhere")) throw IllegalArgumentException("invalid_arguments")
    val current = call(id)
    if (current.terminal) return; if (completePendingLocalEnd(id, current)) return
    // Removal is already under way, so only the end reason and failure are recorded. Returning
    // here avoids starting a second disconnect.
    if (current.disconnect.started) {
      val intent = current.incoming?.intent; if (current.nonActionEnd && intent == null) return
      current.nonActionEnd = true; current.ending = true; refreshProximity()
      current.terminalIntent = intent
      current.state["endReason"] = intent?.payload?.reason ?: reason
      if (intent != null) current.failure = if (intent.payload?.reason == "failed") EndedFailure.SERVER else null
      else if (reason == "failed") current.failure = current.failure ?: failure
      return
    }
    // The ending flag lets only the first caller run removal. The catch below clears it so a later
    // finish can retry.
    if (current.ending) return; current.nonActionEnd = true; current.ending = true; refreshProximity()
    // An earlier recorded failure is kept over this one.
    if (reason == "failed") current.failure = current.failure ?: failure
    try {
      if (!current.admitted) { terminal(id, reason); return }
      val controls = current.ready.await()
      // While awaiting readiness the call may have been replaced or finished.
      if (calls[id] !== current || current.terminal) return
      val intent = current.incoming?.intent
      current.terminalIntent = intent
      val endReason = intent?.payload?.reason ?: reason
      if (intent != null) current.failure = if (endReason == "failed") EndedFailure.SERVER else null
      val cause = intent?.payload?.disconnectCause() ?: DisconnectCause(
        when (reason) {
          "failed" -> DisconnectCause.LOCAL
          "answeredElsewhere" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) DisconnectCause.REMOTE else DisconnectCause.ANSWERED_ELSEWHERE
          "local" -> DisconnectCause.LOCAL
          "unanswered" -> unansweredDisconnectCode(current.reservation.direction)
          else -> DisconnectCause.REMOTE
        },
        reason,
      )
      current.state["endReason"] = endReason; startCoreRemoval(current, controls, cause)
      // The reason is read back from state, so a reason written there during removal takes
      // precedence.
      if (calls[id] === current) terminal(id, current.state["endReason"] as? String ?: endReason)
    } catch (error: Exception) { current.ending = false; throw error }
  }

}
