package expo.modules.callkittelecom.conversations

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConversationEngine(private val context: Context) {
  companion object {
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private const val INACTIVE_CALL_TTL_MS = 2 * 60 * 1000L
    @Volatile
    private var instance: ConversationEngine? = null
    fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
      instance ?: ConversationEngine(context.applicationContext).also { instance = it }
    }
  }

  /**
   * SupervisorJob keeps one failed recheck from cancelling later launches.
   */
  private val jobs = CoroutineScope(SupervisorJob())
  private var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }
  private val calls = LinkedHashMap<String, Call>()
  private val recent = mutableMapOf<String, Pair<Long, Map<String, Any?>>>()
  private fun isStale(now: Long, entry: Map.Entry<String, Pair<Long, Map<String, Any?>>>): Boolean =
    now - entry.value.first > INACTIVE_CALL_TTL_MS
  private val incomingPolicy = IncomingPolicy(context)
  private var policy: JSONObject? = null
  private var policyCheck: Job? = null
  private var policyDirty = false

  private fun filtered(filter: NativeIncomingFilter): Map<String, Any?> = mapOf(
    "status" to "filtered",
    "reason" to filter.reason.value,
    "nativeReason" to filter.nativeReason,
  ).filterValues { it != null }

  private fun deliverIncomingOutcome(payload: Map<String, Any?>, outcome: Map<String, Any?>) {
    NativeIncomingOutcomes.emit(payload, outcome)
    emit(
      "conversationEvent",
      mapOf(
        "type" to "incomingConversationOutcome",
        "payload" to mapOf(
          "eventId" to payload["eventId"],
          "serverCallId" to payload["serverCallId"],
          "outcome" to outcome,
        ),
      ),
    )
  }

  private suspend fun closeFiltered(callCid: String, reason: NativeIncomingFilterReason) {
    val active = call(callCid)
    active.media?.close("filtered")
    finish(callCid, "failed", EndedFailure.filtered(reason))
  }

  // Re-evaluates ringing calls against the incoming policy until no further recheck is requested.
  fun recheckIncomingPolicy() {
    policyDirty = true
    if (policyCheck?.isActive == true) return
    policyCheck = jobs.launch {
      // The flag is cleared before each pass, so a request made mid-pass triggers one more full
      // pass instead of a second job.
      while (policyDirty) {
        policyDirty = false
        // Iterates a snapshot because closing a call changes the calls map during the loop.
        for ((callCid, active) in calls.toMap()) {
          if (!active.visible || active.state["status"] != "ringing") continue
          @Suppress("UNCHECKED_CAST")
          val payload = active.state["payload"] as? Map<String, Any?> ?: continue
          // An evaluation error, like a null result, leaves the call ringing.
          val filter = runCatching { incomingPolicy.evaluate(payload) }.getOrNull() ?: continue
          // The identity check and fresh status read skip calls that were replaced, ended or
          // answered while earlier entries were being closed.
          if (calls[callCid] !== active || active.state["status"] != "ringing") continue
          closeFiltered(callCid, filter.reason)
          val outcome = filtered(filter)
          val now = SystemClock.elapsedRealtime()
          // Outcomes are stored under both the event id and the server call id, each stamped for
          // the TTL check in isStale.
          recent["event:${payload["eventId"]}"] = now to outcome
          recent["call:${payload["serverCallId"]}"] = now to outcome
          deliverIncomingOutcome(payload, outcome)
        }
      }
    }
  }

  private fun failure(code: String, nativeCode: String? = null): Map<String, Any?> = mapOf(
    "status" to "failed",
    "error" to mapOf(
      "code" to code,
      "message" to "Incoming report failed",
      "nativeCode" to nativeCode,
    ).filterValues { it != null },
  )
}
