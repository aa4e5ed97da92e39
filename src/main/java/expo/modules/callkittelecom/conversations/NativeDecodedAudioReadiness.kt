/*
 * Audio sink whose one-shot signal completes at the first audible PCM16 sample, so awaitDecoded
 * suspends until real sound arrives. Non-16-bit data is ignored, and close() cancels the signal,
 * so a waiting awaitDecoded throws CancellationException.
 */
package expo.modules.callkittelecom.conversations

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.absoluteValue

import kotlinx.coroutines.CompletableDeferred

import livekit.org.webrtc.AudioTrackSink

class NativeDecodedAudioReadiness : AudioTrackSink {
    private val ready = CompletableDeferred<Unit>()

    suspend fun awaitDecoded() = ready.await()

    fun close() {
        ready.cancel()
    }

    override fun onData(
        data: ByteBuffer,
        bits: Int,
        rate: Int,
        channels: Int,
        frames: Int,
        capturedAt: Long,
    ) {
        if (bits != 16 || ready.isCompleted) return
        // duplicate() leaves the caller's buffer position untouched while samples are read in
        // native byte order.
        val samples = data.duplicate().order(ByteOrder.nativeOrder())
        while (samples.remaining() >= 2) {
            val sample = samples.short.toInt()
            // PCM16 samples below this magnitude count as silence
            if (sample.absoluteValue >= 128) {
                ready.complete(Unit)
                return
            }
        }
    }
}
