/*
 * Turns a flow of room states into stage signals and at most one final disconnect callback.
 * observe collects states in a child scope: RECONNECTING starts a single deadline job, RECONNECTED
 * cancels it, and DISCONNECTED or an expired deadline ends the connection. The shared closed flag
 * lets disconnect and close act once, and both cancel the lifetime job, stopping the collector and
 * any deadline.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.events.DisconnectReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Converts LiveKit room states into the fail-fast native authority contract.
 */
internal class NativeRoomConnection(
    scope: CoroutineScope,
    private val signal: (NativeMediaStage, String?) -> Unit,
    private val disconnected: (DisconnectReason?) -> Unit,
    private val reconnectTimeoutMillis: Long = NATIVE_MEDIA_RECONNECT_TIMEOUT_MILLIS,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    // Child of the caller's job, so cancelling the caller stops this work, while a failing child
    // coroutine does not cancel its siblings.
    private val lifetime = SupervisorJob(scope.coroutineContext[Job])
    private val work = CoroutineScope(scope.coroutineContext + lifetime)
    private var deadline: Job? = null
    private var closed = false

    fun observe(events: Flow<NativeRoomState>) {
        // UNDISPATCHED starts collecting in the calling thread at once, before observe returns.
        work.launch(start = CoroutineStart.UNDISPATCHED) {
            events.collect { state ->
                if (closed) return@collect

                when (state) {
                    // Repeated RECONNECTING while a deadline is pending is ignored, so the timeout
                    // counts from the first one.
                    NativeRoomState.RECONNECTING -> if (deadline == null) {
                        signal(NativeMediaStage.RECONNECTING, null)
                        deadline = work.launch {
                            wait(reconnectTimeoutMillis)
                            // A null reason marks a timeout, so disconnect emits RECONNECT_TIMEOUT
                            // before reporting null to the owner.
                            disconnect(null)
                        }
                    }

                    // RECONNECTED with no pending deadline emits nothing.
                    NativeRoomState.RECONNECTED -> if (deadline != null) {
                        deadline?.cancel()
                        deadline = null
                        signal(NativeMediaStage.RECONNECTED, null)
                    }

                    is NativeRoomState.DISCONNECTED -> {
                        // Signalled here because disconnect only signals for a null reason.
                        signal(NativeMediaStage.ROOM_DISCONNECTED, state.reason.name)
                        disconnect(state.reason)
                    }
                }
            }
        }
    }

    /**
     * Ends the connection once and reports the reason to the owner; a null
     * reason means the reconnect deadline expired.
     */
    private fun disconnect(reason: DisconnectReason?) {
        if (closed) return
        closed = true
        if (reason == null) signal(NativeMediaStage.ROOM_DISCONNECTED, "RECONNECT_TIMEOUT")
        deadline?.cancel()
        deadline = null
        disconnected(reason)
        // Runs last: when called from the deadline job, it cancels that job too, but the callbacks
        // above have already run.
        lifetime.cancel()
    }

    // Unlike disconnect, close never calls the disconnected callback and signals only when a
    // reason is given.
    fun close(reason: DisconnectReason? = null) {
        if (closed) return
        closed = true
        if (reason != null) {
            signal(NativeMediaStage.ROOM_DISCONNECTED, reason.name)
        }
        deadline?.cancel()
        deadline = null
        lifetime.cancel()
    }

    /**
     * Yields once so pending observation can drain, then closes as
     * client-initiated; both traced steps run without cancellation.
     */
    suspend fun closeForRelease(): Unit = withContext(NonCancellable) {
        // Yielding lets already queued state collection run before the connection is closed.
        traceNativeClose(NativeCloseStep.OBSERVATION_DRAIN) { yield() }
        traceNativeClose(NativeCloseStep.DISCONNECT_EMISSION) {
            close(DisconnectReason.CLIENT_INITIATED)
        }
    }
}

/**
 * Maximum time the room may remain reconnecting after transport interruption.
 */
internal const val NATIVE_MEDIA_RECONNECT_TIMEOUT_MILLIS = 30_000L

/**
 * Maps a LiveKit disconnect reason to caller intent.
 */
internal fun DisconnectReason.disconnection(): NativeMediaDisconnection =
  when (this) {
    DisconnectReason.CLIENT_INITIATED -> NativeMediaDisconnection.CLIENT_INITIATED
    // Only these two reasons count as the remote side ending the call; any other reason is a
    // failure.
    DisconnectReason.ROOM_DELETED,
    DisconnectReason.PARTICIPANT_REMOVED,
    -> NativeMediaDisconnection.REMOTE_ENDED
    else -> NativeMediaDisconnection.FAILURE
  }
