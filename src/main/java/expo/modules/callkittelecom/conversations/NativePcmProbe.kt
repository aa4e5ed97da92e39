/*
 * Watches decoded 16-bit PCM through two WebRTC audio sinks and reports the first audible buffer.
 * A buffer counts as audible when its largest absolute sample is at least 128. Either sink can
 * emit DECODER_FIRST_PCM, at most once for the life of the probe. answerSink can also emit
 * FIRST_AUDIO once per arm(), and only for audio observed no earlier than that arm call. close
 * stops all reporting.
 */
package expo.modules.callkittelecom.conversations

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import livekit.org.webrtc.AudioTrackSink
import kotlin.math.abs
import kotlin.math.max

internal class NativePcmProbe(private val serverId: String) {
    /**
     * Each arm installs a fresh gate, so FIRST_AUDIO can fire again; disarm and close remove it.
     */
    @Volatile
    private var gate: Gate? = null
    @Volatile
    private var closed = false
    private val decoded = AtomicBoolean(false)

    val decoderSink = sink(decoderOnly = true)
    val answerSink = sink(decoderOnly = false)

    fun arm() {
        gate = Gate(openedAt = SystemClock.elapsedRealtimeNanos())
    }

    fun disarm() {
        gate = null
    }

    fun close() {
        closed = true
        gate = null
    }

    private fun sink(decoderOnly: Boolean) =
        object : AudioTrackSink {
            override fun onData(
                audioData: ByteBuffer,
                bitsPerSample: Int,
                sampleRate: Int,
                numberOfChannels: Int,
                numberOfFrames: Int,
                absoluteCaptureTimestampMs: Long
            ) {
                val observedAt = SystemClock.elapsedRealtimeNanos()
                val activeGate = if (decoderOnly) null else gate
                if (closed || bitsPerSample != 16) return
                // Skips the sample scan once there is nothing left to report.
                if (decoded.get() && (activeGate == null || activeGate.first.get())) return
                // duplicate leaves the shared buffer's position untouched. Samples of all channels
                // are read together in native byte order.
                val samples = audioData.duplicate().order(ByteOrder.nativeOrder())
                var peak = 0
                while (samples.remaining() >= 2) {
                    peak = max(peak, abs(samples.short.toInt()))
                }
                if (closed || peak < 128) return
                val event =
                    mapOf(
                        "frames" to numberOfFrames.toLong(),
                        "sampleRate" to sampleRate.toLong(),
                        "channels" to numberOfChannels.toLong(),
                        "peak" to peak.toLong(),
                        "threshold" to 128L
                    )
                if (decoded.compareAndSet(false, true)) {
                    NativeMediaSignals.emit(
                        serverId,
                        NativeMediaStage.DECODER_FIRST_PCM,
                        event,
                        observedAt
                    )
                }
                // The identity check drops the event if the gate was replaced or removed during
                // the scan. The timestamp check rejects buffers observed before the arm call that
                // opened this gate.
                if (
                    activeGate != null &&
                    gate === activeGate &&
                    observedAt >= activeGate.openedAt &&
                    activeGate.first.compareAndSet(false, true)
                ) {
                    NativeMediaSignals.emit(
                        serverId,
                        NativeMediaStage.FIRST_AUDIO,
                        event,
                        observedAt
                    )
                }
            }
        }

    private class Gate(
        val openedAt: Long,
        val first: AtomicBoolean = AtomicBoolean(false)
    )
}
