package expo.modules.callkittelecom.conversations

import android.content.Context
import android.os.SystemClock
import androidx.core.telecom.CallException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions", "LargeClass")
class ConversationEngine(private val context: Context) {
  companion object {
    @Volatile
    private var instance: ConversationEngine? = null

    fun get(context: Context): ConversationEngine =
      instance ?: synchronized(this) {
        // The second check inside the lock stops two threads from creating separate engines. Only
        // the application context is kept, so no shorter-lived context is held.
        instance ?: ConversationEngine(context.applicationContext).also { instance = it }
      }
  }

  private val identities = NativeIdentityReservations()
  private val calls = linkedMapOf<String, Call>()
  private val recent = mutableMapOf<String, Pair<Long, Map<String, Any?>>>()
  private val incomingTasks = mutableMapOf<String, CompletableDeferred<Map<String, Any?>>>()
  private val endedIntake = NativeEndedIntake()
  private val incomingPolicy = IncomingPolicy(context)

  // Reports an incoming call: validates the request, reuses a recent or pending outcome,
  // creates the call, applies the incoming filters and records the outcome.
  suspend fun incoming(input: Map<String, Any?>): Map<String, Any?> {
    val eventId = input["eventId"] as? String ?: return failure("invalid_arguments")
    val id = input["serverCallId"] as? String ?: return failure("invalid_arguments")
    val caller = (input["caller"] as? Map<String, Any?>)?.let(NativeCaller.Companion::parse)
      ?: return failure("invalid_arguments")
    if (!NativeCallEnded.validIdentifier(eventId) || !NativeCallEnded.validIdentifier(id))
      return failure("invalid_arguments")
    val payload = input + mapOf("caller" to caller.asPayload())
    val now = SystemClock.elapsedRealtime()
    // Outcomes are remembered for five minutes (300 000 ms of elapsed realtime) and pruned on each
    // report.
    recent.entries.removeAll { now - it.value.first > 300_000 }
    calls[id]?.reservation?.direction?.let { if (it == NativeCallDirection.OUTGOING) return failure("invalid_arguments") }
    recent["event:$eventId"]?.let { return it.second }
    recent["call:$id"]?.let { return it.second }
    // A report that arrives while the same event or call is still in progress waits for that
    // result instead of adding the call twice.
    incomingTasks["event:$eventId"]?.let { return it.await() }
    incomingTasks["call:$id"]?.let { return it.await() }
    if (calls.containsKey(id)) {
      control(id)
      return mapOf("status" to "reported", "id" to id)
    }
    val task = CompletableDeferred<Map<String, Any?>>()
    // Both keys share one task, so a duplicate matching either the event id or the call id joins
    // it.
    incomingTasks["event:$eventId"] = task
    incomingTasks["call:$id"] = task
    val reservation = identities.reserve(id, NativeCallDirection.INCOMING)
    val incoming = endedIntake.reserve(id, id)
    var result = try {
      val call = add(
        id,
        caller.asParticipant(),
        payload["hasVideo"] == true,
        payload,
        caller.coreAddress(),
        incoming,
        reservation,
      )
      // The custom filter is skipped once an ended intent has arrived; the system filter still runs.
      val custom = if (incoming.intent == null) incomingPolicy.custom(payload) else null
      val filter = custom ?: incomingPolicy.system(payload)
      if (incoming.intent != null) {
        call.permitted.complete(false)
        drainEnded(call)
        mapOf("status" to "reported", "id" to id)
      } else if (call.admitted && call.ringExpired) {
        call.permitted.complete(false)
        mapOf("status" to "reported", "id" to id)
      } else if (calls[id] !== call || call.terminal) {
        failure("conversation")
      } else {
        call.permitted.complete(filter == null)
        if (custom == null) {
          if (filter == null) {
            ConversationService.show(context, id, publicState(id, call))
          } else {
            ConversationService.recordFiltered(context, publicState(id, call))
          }
        }
        if (filter != null && call.state["status"] == "ringing") {
          closeFiltered(id, filter.reason)
          filtered(filter)
        } else {
          call.visible = true
          publish()
          if (calls[id] === call && incoming.intent == null) prepareMedia(id, payload)
          mapOf("status" to "reported", "id" to id)
        }
      }
    } catch (error: CallException) {
      if (error.code == 5) mapOf("status" to "atCapacity")
      else failure("conversation", error.code.toString())
    } catch (error: Exception) {
      // Cleanup must run even if the caller is cancelled, and it only tears down the call if the
      // call still holds this reservation.
      withContext(NonCancellable) {
        if (calls[id]?.reservation === reservation) runCatching { finish(id, "failed") }
      }
      failure("conversation")
    }
    // The reservation is kept only when a live call owns it.
    if (calls[id]?.reservation !== reservation) identities.release(reservation)
    endedIntake.settled(incoming)
    if (calls[id]?.incoming !== incoming) endedIntake.removed(incoming)
    // Failures are not cached, so a later report of the same event can retry.
    if (result["status"] == "reported" || result["status"] == "filtered") {
      recent["event:$eventId"] = now to result
      recent["call:$id"] = now to result
    }
    // Waiters are released before the keys are cleared.
    task.complete(result)
    incomingTasks.remove("event:$eventId")
    incomingTasks.remove("call:$id")
    deliverIncomingOutcome(payload, result)
    return result
  }

}
