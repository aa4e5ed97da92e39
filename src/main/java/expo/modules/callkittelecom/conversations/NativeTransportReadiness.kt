/*
 * watch runs a loop that asks for stats and waits up to 250 ms for the first report. It classifies
 * that report with read, completes ready once ICE and DTLS are both connected, and otherwise waits
 * 25 ms and tries again. When the job ends for any reason, ready is cancelled, which has no effect
 * if it already completed.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/**
 * Polls WebRTC stats reports until selected ICE and DTLS state are both connected,
 * then completes [ready]. An optional callback from [onRequest] also receives each report.
 */
internal class NativeTransportReadiness(private val scope: CoroutineScope) {
    data class State(val iceConnected: Boolean, val dtlsConnected: Boolean) {
        val isConnected: Boolean get() = iceConnected && dtlsConnected
    }

    fun watch(
        getStats: (RTCStatsCollectorCallback) -> Unit,
        ready: CompletableDeferred<Unit>,
        onRequest: (() -> RTCStatsCollectorCallback)? = null,
    ): Job = scope.launch {
        while (isActive) {
            // If onRequest throws, this round forwards no report but polling continues.
            val dependencyCallback = try { onRequest?.invoke() } catch (_: Throwable) { null }
            // On timeout the result is null, which counts as not connected, and the loop retries.
            val observed = withTimeoutOrNull(250) {
                suspendCancellableCoroutine<State?> { continuation ->
                    val delivered = AtomicBoolean(false)
                    try {
                        getStats(RTCStatsCollectorCallback { report ->
                            if (continuation.isActive && delivered.compareAndSet(false, true)) {
                                // The forwarded callback sees the report before it is classified,
                                // and its failures cannot stop the poll.
                                try { dependencyCallback?.onStatsDelivered(report) } catch (_: Throwable) {}
                                if (continuation.isActive) continuation.resume(NativeTransportReadiness.read(report))
                            }
                        })
                    } catch (_: Exception) {
                        // A getStats call that throws counts as a round with no state.
                        if (continuation.isActive && delivered.compareAndSet(false, true)) continuation.resume(null)
                    }
                }
            }
            if (observed?.isConnected == true) {
                ready.complete(Unit)
                break
            }
            delay(25)
        }
    }.also { job ->
        job.invokeOnCompletion { ready.cancel() }
    }

    companion object {
        /**
         * ICE is connected if any transport has iceState connected or completed, or its selected
         * pair has state succeeded. For example, iceState checking with a succeeded selected pair
         * still gives true. DTLS needs any transport with dtlsState connected, so the two flags
         * may come from different transports.
         */
        fun read(report: RTCStatsReport): State {
            val transports = report.statsMap.values.filter { it.type == "transport" }
            fun member(stats: RTCStats?, key: String): String? = stats?.members?.get(key) as? String
            val ice = transports.any { transport ->
                val pair = member(transport, "selectedCandidatePairId")?.let { report.statsMap[it] }
                val state = transport.members["iceState"]
                state == "connected" || state == "completed" || pair?.members?.get("state") == "succeeded"
            }
            val dtls = transports.any { it.members["dtlsState"] == "connected" }
            return State(ice, dtls)
        }
    }
}
