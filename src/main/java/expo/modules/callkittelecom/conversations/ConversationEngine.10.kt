package expo.modules.callkittelecom.conversations

import android.content.Context
import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/*
 * One part of ConversationEngine. It covers joining and answering
 * calls, answering from the system, the connect and timeout handling, ending
 * calls, and retrying platform removal. The members below are declared in
 * other parts of the class:
 *
 * internal val answerTimeoutMillis: Long
 * private fun publicState(id: String, call: Call): Map<String, Any>
 * internal fun publish()
 * private fun flushTerminals()
 * private fun signal(call: Call, stage: NativeMediaStage, map: Map<String, Any?>? = null, s: String? = null)
 * private fun call(id: String): Call
 * internal fun requireLive(current: Call)
 * internal suspend fun control(id: String): CallControlScope
 * internal fun checked(result: CallControlResult)
 * private fun create(reservation: NativeIdentityReservations.Reservation, member: Map<String, Any?>, video: Boolean, payload: Map<String, Any?>): Call
 * private fun prepareMedia(id: String, payload: Map<String, Any?>, prewarm: Boolean)
 * private suspend fun native_(id: String, action: NativePerformedAction, origin: NativeActionOrigin, request: (suspend () -> Unit)? = null)
 * internal fun terminateLater(id: String, reason: String, failure: EndedFailure)
 * private fun startCoreRemoval(current: Call, controls: CallControlScope, cause: DisconnectCause): Deferred<CoreDisconnectOutcome>
 * private fun refreshRoutes()
 * private class Call
 */
class ConversationEngine(
    private val context: Context,
    private val jobs: CoroutineScope,
    private var emit: (String, Map<String, Any?>) -> Unit,
    private val identities: NativeIdentityReservations,
) {
    private val actions: StartPlacementCoordinator =
        StartPlacementCoordinator(jobs, identities, ConversationService::endForeground)
    private val calls = LinkedHashMap<String, Call>()

    private enum class Placement {
        PENDING,
        SUCCEEDED,
        FAILED,
    }

    internal suspend fun join(
        id: String,
        origin: NativeActionOrigin = NativeActionOrigin.APP,
    ) {
        val call = call(id)
        requireLive(call)
        if (call.state["status"] == "preview") throw IllegalStateException("unsupported")
        if (call.state["status"] != "ringing") throw IllegalArgumentException("invalid_arguments")
        if (call.permitted.await() != true) throw IllegalStateException("Incoming call filtered")
        // The call can end while the permission check is pending, so liveness is checked again
        // before answering.
        requireLive(call)
        call.timeout?.cancel()
        native_(id, NativePerformedAction.Answer, origin) {
            val pendingIdentityUpdater = control(id)
            checked(answerCoreCall(pendingIdentityUpdater, call.state["isVideo"] == true))
        }
    }

    internal suspend fun answerFromSystem(id: String) {
        // The 4500 ms limit covers the permission wait as well; when it runs out, a timeout
        // cancellation is thrown.
        withTimeout(4500L) {
            val current = call(id)
            if (current.permitted.await() != true) throw IllegalStateException("Incoming call filtered")
            // A call that is no longer ringing is left as it is, without an error.
            if (current.state["status"] == "ringing") {
                current.timeout?.cancel()
                native_(id, NativePerformedAction.Answer, NativeActionOrigin.SYSTEM)
            }
        }
    }

    private fun markConnected(current: Call) {
        val status = current.connection.connected(false)
        // Without this check, CONNECTED would be signalled again when the status has not changed.
        if (current.state["status"] == status) return
        current.state["status"] = status
        if (status != "connecting") {
            signal(current, NativeMediaStage.CONNECTED)
        }
    }

    private fun joined(
        id: String,
        media: Map<String, Any?>? = null,
    ) {
        val call = call(id)
        requireLive(call)
        val ready = media ?: call.providedMedia
        // Provided media is used only once.
        call.providedMedia = null
        signal(call, NativeMediaStage.ANSWER_ACCEPTED)
        call.state["status"] = "connecting"
        call.timeout?.cancel()
        call.timeout =
            jobs.launch {
                delay(answerTimeoutMillis)
                // This compares the instance, not just the id, so a later call that reuses this id
                // is never ended by an earlier timeout.
                if (calls[id] === call && call.state["connectedAt"] == null) {
                    terminateLater(id, "failed", EndedFailure.CONNECT_TIMED_OUT)
                }
            }
        ConversationService.show(context, id, publicState(id, call))
        signal(call, NativeMediaStage.AUDIO_WAIT_STARTED)
        if (call.media == null && ready != null) {
            val payload = call.state["payload"] as? Map<String, Any?>
            if (payload != null) prepareMedia(id, payload, prewarm = false)
        }
        if (call.media != null) {
            call.media?.answered(ready)
        } else {
            call.audio.coreActivated()
        }
        refreshRoutes()
        publish()
    }

    internal suspend fun end(
        id: String,
        origin: NativeActionOrigin = NativeActionOrigin.APP,
    ) {
        val call = call(id)
        if (call.terminal) return
        // These calls are already being ended by some other path, or still hold a pending incoming
        // intent, so a local end is ignored.
        if (call.ending || call.nonActionEnd || call.incoming?.intent != null) return
        call.localEndPending = true
        call.localEndOrigin = origin
        call.providedMediaJob?.cancel()
        // This is marked FAILED before cancelling so the placement is not treated as succeeded
        // afterward.
        if (call.placement == Placement.PENDING) {
            call.placement = Placement.FAILED
            actions.cancel(id)
        }
        // Cancelling the placement can end or replace the call, so this is checked again before
        // acting.
        if (call.terminal || calls[id] !== call) return
        native_(id, NativePerformedAction.End, origin) {
            // State may change between the checks above and the moment native_ runs this request,
            // so every ending condition and the reservation are checked again here.
            if (calls[id] !== call || !identities.isCurrent(call.reservation) || call.terminal || call.ending || call.nonActionEnd || call.incoming?.intent != null) throw IllegalStateException("unknown_conversation")
            call.state["endReason"] = "local"
            if (call.admitted) {
                val removal = call.ready.await()
                startCoreRemoval(call, removal, DisconnectCause(DisconnectCause.LOCAL))
            }
        }
    }

    internal fun retryPlatformRemoval(id: String) {
        // This does nothing unless the call exists and is terminal.
        calls[id]
            ?.takeIf(Call::terminal)
            ?.disconnect
            ?.retryNow()
    }

}
