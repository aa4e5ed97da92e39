/*
 * Each callback built by request() reads a stats report with NativeTransportReadiness.read and
 * also checks for a candidate pair in progress. It emits every stage that is newly true through
 * NativeMediaSignals. All callbacks from one probe share the emitted set, so later reports never
 * repeat a stage.
 */
package expo.modules.callkittelecom.conversations

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.RTCStatsCollectorCallback

/**
 * Emits ICE and DTLS media stages for a server from WebRTC stats reports.
 * Each stage is emitted at most once per probe.
 */
internal class NativeTransportProbe(
    private val serverId: String,
    private val role: Long,
) {
    /**
     * Concurrent set, so add is atomic across callbacks and returns false for a stage already
     * emitted.
     */
    private val emitted = ConcurrentHashMap.newKeySet<NativeMediaStage>()

    fun request(): RTCStatsCollectorCallback {
        // Taken when the callback is built, not when the report arrives; it is sent as
        // requestNanos.
        val startedAt = SystemClock.elapsedRealtimeNanos()
        return RTCStatsCollectorCallback { report ->
            val receivedAt = SystemClock.elapsedRealtimeNanos()
            val state = NativeTransportReadiness.read(report)
            // ICE_CHECKING comes only from this scan, since read reports no checking state.
            val pairInProgress = report.statsMap.values.any {
                it.type == "candidate-pair" && it.members["state"] == "in-progress"
            }
            val fields = mapOf(
                "role" to role,
                "sampled" to 1L,
                "pollIntervalMs" to 25L,
                "statsCacheMs" to 50L,
                "requestNanos" to startedAt,
            )
            // List order fixes emission order when one report makes several stages true: checking,
            // then ICE, then DTLS.
            listOf(
                pairInProgress to NativeMediaStage.ICE_CHECKING,
                state.iceConnected to NativeMediaStage.ICE_CONNECTED,
                state.dtlsConnected to NativeMediaStage.DTLS_CONNECTED,
            ).forEach { (present, stage) ->
                if (present && emitted.add(stage)) {
                    NativeMediaSignals.emit(serverId, stage, fields, receivedAt)
                }
            }
        }
    }
}
