/*
 * Gates native call audio capture behind numbered authorization epochs, watches playback output
 * for silence or sound, and reports each transition through NativeMediaSignals. On the capture
 * side, armCapture installs an epoch, and onBuffer completes that epoch's ready deferred on the
 * first non-empty read while the epoch is still current and authorized; empty reads park the
 * capture thread in pace. A pump generation counter and the parked thread reference let other
 * threads cut such a wait short. On the output side, releaseOutput and muteOutput swap output
 * epochs, and the playback samples callback scans PCM peaks to complete mutedReady or report
 * sound. After close, most entry points return early or fail, and pending deferreds are cancelled.
 */
package expo.modules.callkittelecom.conversations

import android.media.AudioFormat
import android.os.SystemClock
import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Epoch ids for both capture and output come from the one sequence counter, so ids increase across
 * both kinds, and revoke and close draw from it too.
 */
class NativeWarmAudio(
    private val serverId: String
) : AudioBufferCallback, JavaAudioDeviceModule.AudioBufferCallback,
    JavaAudioDeviceModule.PlaybackSamplesReadyCallback {
    /**
     * Kept per thread; a deadline of 0 forces the next pace call to start a fresh deadline, and
     * generation -1 never equals the counter, which only counts up from 0.
     */
    private class Pacing(
        var deadlineNanos: Long = 0L,
        var durationNanos: Long = 0L,
        var generation: Long = -1L
    )

    /**
     * ready completes once an authorized read arrives for this epoch, and is cancelled when the
     * epoch is replaced, revoked, stopped or closed.
     */
    private class CaptureEpoch(
        val id: Long,
        val startedNanos: Long
    ) {
        val ready: CompletableDeferred<Unit> = CompletableDeferred()
    }

    /**
     * released is true only for epochs made by releaseOutput; the two flags make OUTPUT_MUTED and
     * OUTPUT_FIRST_NONZERO fire at most once per epoch.
     */
    private class OutputEpoch(
        val id: Long,
        val startedNanos: Long,
        val released: Boolean
    ) {
        val mutedReady: CompletableDeferred<Unit> = CompletableDeferred()
        val mutedObserved = AtomicBoolean(false)
        val nonzeroObserved = AtomicBoolean(false)
    }

    private val closed = AtomicBoolean(false)
    private val outputMute = NativeOutputMute {
        emit(NativeMediaStage.OUTPUT_MUTE_BOUNDARY_MISSED)
    }
    private val sequence = AtomicLong()
    private val capture = AtomicReference<CaptureEpoch?>(null)
    private val physicalCapture = AtomicBoolean(false)
    /**
     * Starts as a no-op toggle until bindRecordingDevice supplies the real one.
     */
    private val recordingDevice = AtomicReference<(Boolean) -> Unit>({})
    /**
     * Reads the reference on each call, so a later bindRecordingDevice takes effect without
     * rebuilding the authorization.
     */
    private val captureAuthorization = NativeCaptureAuthorization(
        { enabled -> recordingDevice.get().invoke(enabled) },
        ::publishRecordingState
    )

    private val pumpActive = AtomicBoolean(false)
    /**
     * Starts completed, so awaitPumpStopped returns at once before any pump has run.
     */
    internal val stoppedReady: AtomicReference<CompletableDeferred<Unit>> =
        AtomicReference(CompletableDeferred<Unit>().apply { complete(Unit) })
    /**
     * Bumped on every pump, recording-state or close change; pace gives up its wait when the value
     * it captured no longer matches.
     */
    private val pumpGeneration = AtomicLong()
    private val pacing = ThreadLocal.withInitial { Pacing() }
    private val parkedThread = AtomicReference<Thread?>(null)

    private val playbackActive = AtomicBoolean(false)
    private val playbackReady =
        AtomicReference(CompletableDeferred<Unit>())

    // Set by configureOutput; playback samples are only observed when direct buffers expose an array.
    @Volatile
    private var outputObservationAvailable = false
    /**
     * The initial epoch is unreleased with id 0, so silence seen before any release or mute can
     * already complete its mutedReady.
     */
    private val output =
        AtomicReference(OutputEpoch(0L, SystemClock.elapsedRealtimeNanos(), false))
    /**
     * Holds 0 until the first releaseOutput; compareAndSet keeps only the earliest release time.
     */
    private val firstOutputReleaseNanos = AtomicLong()
    private val outputBeforeAuthority = AtomicBoolean(false)

    /**
     * Returns an already-cancelled deferred when closed; otherwise cancels the previous epoch's
     * waiters before checking authorization.
     */
    fun armCapture(): Deferred<Unit> {
        val epoch = CaptureEpoch(sequence.incrementAndGet(), SystemClock.elapsedRealtimeNanos())
        if (closed.get()) {
            epoch.ready.cancel()
            return epoch.ready
        }
        val previous = capture.getAndSet(epoch)
        previous?.ready?.cancel()
        // Drop the new epoch again if closed meanwhile or not authorized.
        if (
            closed.get() ||
            !captureAuthorization.authorize(epoch.id, epoch.startedNanos)
        ) {
            // compareAndSet leaves alone a newer epoch armed concurrently by another call.
            capture.compareAndSet(epoch, null)
            epoch.ready.cancel()
        }
        return epoch.ready
    }

    /**
     * Enforcing right after the swap pushes the current recording state onto the new device, and
     * publishing wakes any pacing wait.
     */
    fun bindRecordingDevice(setEnabled: (Boolean) -> Unit) {
        recordingDevice.set(setEnabled)
        captureAuthorization.enforceRecordingState()
        publishRecordingState()
    }

    /**
     * The current epoch stays installed, but its waiters are cancelled, and authorization is
     * revoked under a fresh sequence id.
     */
    fun revokeCapture() {
        captureAuthorization.revoke(sequence.incrementAndGet())
        capture.get()?.ready?.cancel()
    }

    /**
     * Returns false when no capture epoch is armed.
     */
    fun enableRecording(): Boolean {
        val epoch = capture.get() ?: return false
        return captureAuthorization.enableRecording(epoch.id)
    }

    fun hasCaptureAuthority(): Boolean {
        val epoch = capture.get() ?: return false
        return captureAuthorization.allows(epoch.id, SystemClock.elapsedRealtimeNanos())
    }

    // Reports entering and leaving a retirement step around the operation.
    suspend fun retire(step: NativeCaptureRetirementStep, operation: suspend () -> Unit) {
        emit(
            NativeMediaStage.CAPTURE_RETIREMENT,
            mapOf("step" to step.code, "entered" to 1L)
        )
        try {
            operation()
        } catch (error: Throwable) {
            emit(
                NativeMediaStage.CAPTURE_RETIREMENT,
                mapOf("step" to step.code, "entered" to 0L)
            )
            // The exit is reported before rethrowing, so callers still receive the original error.
            throw error
        }
        emit(
            NativeMediaStage.CAPTURE_RETIREMENT,
            mapOf("step" to step.code, "entered" to 0L)
        )
    }

    fun publishRecordingState() {
        // A new generation ends any pacing wait of the capture thread.
        pumpGeneration.incrementAndGet()
        // Unparking lets the capture thread see the new generation at once instead of after its
        // next 10 ms slice.
        parkedThread.get()?.let(LockSupport::unpark)
    }

    fun pumpStarted() {
        captureAuthorization.enforceRecordingState()
        if (closed.get()) return
        pumpGeneration.incrementAndGet()
        if (pumpActive.compareAndSet(false, true)) {
            // Only the transition from inactive installs a pending stoppedReady; cancelling the
            // replaced one has no effect when it was already completed.
            stoppedReady.getAndSet(CompletableDeferred()).cancel()
            emit(NativeMediaStage.CAPTURE_PUMP_STARTED)
        }
    }

    fun pumpStopped() {
        pumpGeneration.incrementAndGet()
        parkedThread.get()?.let(LockSupport::unpark)
        if (pumpActive.getAndSet(false)) {
            emit(NativeMediaStage.CAPTURE_PUMP_STOPPED)
        }
        // Clears the armed epoch even when no physical capture was seen, then completes
        // stoppedReady so awaitPumpStopped returns.
        stopCapture(
            SystemClock.elapsedRealtimeNanos()
        )
        stoppedReady.get().complete(Unit)
    }

    // Waits at most 900 ms for an active capture pump to stop.
    suspend fun awaitPumpStopped() {
        traceNativeMute(NativeMuteStep.BOUNDARY) {
            // If close cancelled stoppedReady, await throws CancellationException; a pump that
            // never stops ends in TimeoutCancellationException.
            if (pumpActive.get()) withTimeout(900) { stoppedReady.get().await() }
        }
    }

    fun playbackStarted() {
        if (closed.get()) return
        outputMute.playbackStarted()
        if (playbackActive.compareAndSet(false, true)) {
            emit(NativeMediaStage.PLAYBACK_STARTED)
        }
        // Completing an already completed deferred returns false, so repeated starts are harmless.
        playbackReady.get().complete(Unit)
    }

    fun playbackStopped() {
        outputMute.playbackStopped()
        if (playbackActive.getAndSet(false)) {
            emit(NativeMediaStage.PLAYBACK_STOPPED)
        }
        val next = CompletableDeferred<Unit>()
        // Old waiters are cancelled rather than left waiting for a later start; if close ran
        // meanwhile, the new deferred is cancelled too.
        playbackReady.getAndSet(next).cancel()
        if (closed.get()) next.cancel()
    }

    suspend fun awaitPlaybackStarted() {
        // check throws IllegalStateException once closed.
        check(!closed.get())
        playbackReady.get().await()
    }

    suspend fun awaitMutedOutput() {
        check(!closed.get())
        // Without sample observation silence cannot be detected, so playback start stands in as
        // the signal.
        if (!outputObservationAvailable) {
            awaitPlaybackStarted()
            return
        }
        output.get().mutedReady.await()
    }

    fun releaseOutput() {
        if (closed.get()) return
        outputMute.cancelPending()
        // A released epoch has its mutedReady cancelled when replaced, which wakes
        // awaitMutedOutput callers with cancellation.
        val epoch = OutputEpoch(sequence.incrementAndGet(), SystemClock.elapsedRealtimeNanos(), true)
        firstOutputReleaseNanos.compareAndSet(0L, epoch.startedNanos)
        output.getAndSet(epoch).mutedReady.cancel()
        emit(
            NativeMediaStage.OUTPUT_RELEASED,
            mapOf("epoch" to epoch.id), epoch.startedNanos
        )
    }

    fun muteOutput() {
        if (closed.get()) return
        // The new unreleased epoch completes its mutedReady on the first silent callback that
        // starts after it.
        val epoch = OutputEpoch(sequence.incrementAndGet(), SystemClock.elapsedRealtimeNanos(), false)
        output.getAndSet(epoch).mutedReady.cancel()
    }

    // Without playback observation the mute is applied immediately.
    suspend fun muteOutputAtPlaybackBoundary(applyMute: () -> Unit) {
        check(!closed.get())
        if (!outputObservationAvailable) {
            applyMute()
            muteOutput()
            return
        }
        outputMute.atPlaybackBoundary {
            applyMute()
            muteOutput()
        }
    }

    fun configureOutput(builder: JavaAudioDeviceModule.Builder) {
        // Evaluated on each configure; when false the playback callback is never installed, and
        // both mute waits take their fallback paths.
        outputObservationAvailable = ByteBuffer.allocateDirect(Long.SIZE_BYTES).hasArray()
        if (outputObservationAvailable) {
            builder.setPlaybackSamplesReadyCallback(this)
        } else {
            emit(
                NativeMediaStage.OUTPUT_OBSERVATION_UNAVAILABLE,
                mapOf("directBufferHasArray" to 0L)
            )
        }
    }

    /**
     * Every path returns captureTimeNs unchanged; only side effects differ.
     */
    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long
    ): Long {
        val monotonicNanos = SystemClock.elapsedRealtimeNanos()
        pumpGeneration.get()
        val epoch = capture.get()
        if (closed.get()) return captureTimeNs
        // A positive read clears the pacing deadline, so the next empty read starts a fresh
        // schedule.
        if (bytesRead > 0) {
            pacing.get().deadlineNanos = 0L
            val unauthorizedAuthorityGeneration =
                captureAuthorization.unauthorizedRead(epoch?.id, monotonicNanos)
            // A non-null generation means audio was read without authority, and it is reported
            // with the epoch id or 0.
            if (unauthorizedAuthorityGeneration != null) {
                emit(
                    NativeMediaStage.CAPTURE_BEFORE_AUTHORITY,
                    mapOf(
                        "generation" to unauthorizedAuthorityGeneration,
                        "epoch" to (epoch?.id ?: 0L)
                    ),
                    monotonicNanos
                )
            }
            // Only the first positive read after a stop reports CAPTURE_STARTED.
            if (physicalCapture.compareAndSet(false, true)) {
                emit(
                    NativeMediaStage.CAPTURE_STARTED,
                    mapOf("epoch" to (epoch?.id ?: 0L)),
                    monotonicNanos
                )
            }
            // Only a still-authorized, current epoch is marked ready.
            if (
                epoch == null ||
                !captureAuthorization.allows(epoch.id, monotonicNanos) ||
                capture.get() !== epoch
            ) {
                return captureTimeNs
            }
            epoch.ready.complete(Unit)
        } else if (bytesRead == 0) {
            if (physicalCapture.get()) stopCapture(monotonicNanos)
            // Empty reads are paced to the duration the buffer would hold.
            bufferDurationNanos(buffer.capacity(), audioFormat, channelCount, sampleRate)
                .takeIf { it > 0L }
                ?.let { pace(it, monotonicNanos) }
        }
        return captureTimeNs
    }

    /**
     * The epoch is always cleared, but CAPTURE_STOPPED is only emitted if physical capture had
     * been seen.
     */
    private fun stopCapture(monotonicNanos: Long) {
        val previous = capture.getAndSet(null)
        if (physicalCapture.getAndSet(false)) {
            emit(
                NativeMediaStage.CAPTURE_STOPPED,
                mapOf("epoch" to (previous?.id ?: 0L)),
                monotonicNanos
            )
        }
        previous?.ready?.cancel()
    }

    /**
     * Example: capacity 1920, 16-bit, 1 channel, 48000 Hz gives 1920*1e9/2/1/48000 = 20,000,000
     * ns, or 20 ms; unknown encodings or non-positive inputs yield 0, and then no pacing happens.
     */
    private fun bufferDurationNanos(
        capacity: Int,
        format: Int,
        channelCount: Int,
        sampleRate: Int
    ): Long {
        val bytesPerSample = when (format) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_DEFAULT -> 2
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> return 0L
        }
        if (capacity <= 0 || channelCount <= 0 || sampleRate <= 0) return 0L
        return capacity * 1_000_000_000L / bytesPerSample /
            channelCount.toLong() / sampleRate.toLong()
    }

    /**
     * Deadlines advance by one duration per empty read, so returns stay evenly spaced. With 20 ms
     * durations and an old deadline of 100 ms, a call at 105 ms waits until 120 ms. A call at 125
     * ms is more than one duration behind, so it resets, and waits until 145 ms.
     */
    private fun pace(durationNanos: Long, monotonicNanos: Long) {
        val state = pacing.get()
        val generation = pumpGeneration.get()
        if (
            state.generation != generation ||
            state.durationNanos != durationNanos ||
            state.deadlineNanos == 0L ||
            monotonicNanos - state.deadlineNanos > durationNanos
        ) {
            state.deadlineNanos = monotonicNanos
        }
        state.generation = generation
        state.durationNanos = durationNanos
        state.deadlineNanos += durationNanos
        val current = Thread.currentThread()
        parkedThread.set(current)
        try {
            // Close, interrupt or a generation change ends the wait early; otherwise it returns
            // once the deadline passes.
            while (
                !closed.get() &&
                !current.isInterrupted &&
                pumpGeneration.get() == generation
            ) {
                val remaining = state.deadlineNanos - SystemClock.elapsedRealtimeNanos()
                if (remaining <= 0L) return
                // Park for at most 10 ms at a time so state changes are rechecked.
                LockSupport.parkNanos(this, remaining.coerceAtMost(10_000_000L))
            }
        } finally {
            // compareAndSet avoids clearing a reference some other thread has since set.
            parkedThread.compareAndSet(current, null)
        }
    }

    override fun onWebRtcAudioTrackSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        try {
            observePlayback(samples)
        } finally {
            // Runs even if observation throws, so outputMute always learns the callback finished.
            outputMute.callbackCompleted()
        }
    }

    private fun observePlayback(samples: JavaAudioDeviceModule.AudioSamples) {
        val monotonicNanos = SystemClock.elapsedRealtimeNanos()
        // The epoch is read before the scan, so a switch during the scan is caught at the identity
        // check below.
        val epoch = output.get()
        if (
            closed.get() ||
            samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT
        ) return
        var peak = 0
        // Reads every whole 16-bit sample in native order; a trailing odd byte is ignored, and the
        // peak is the largest magnitude.
        val pcm = ByteBuffer.wrap(samples.data).order(ByteOrder.nativeOrder())
        while (pcm.remaining() >= Short.SIZE_BYTES) {
            peak = max(peak, abs(pcm.short.toInt()))
        }
        if (closed.get()) return

        // Audible output before the first release is reported once.
        val firstRelease = firstOutputReleaseNanos.get()
        if (
            peak > 0 &&
            (firstRelease == 0L || monotonicNanos < firstRelease) &&
            outputBeforeAuthority.compareAndSet(false, true)
        ) {
            emit(
                NativeMediaStage.OUTPUT_BEFORE_AUTHORITY,
                mapOf("peak" to peak.toLong()),
                monotonicNanos
            )
        }

        val current = output.get()
        // Samples are dropped if the epoch changed during the scan, or if they are timestamped
        // before the epoch began.
        if (current !== epoch || monotonicNanos < current.startedNanos) return
        val measurements = mapOf(
            "epoch" to current.id,
            "peak" to peak.toLong(),
            "sampleRate" to samples.sampleRate.toLong(),
            "channels" to samples.channelCount.toLong()
        )
        // Silence completes a muted epoch; sound is reported once for a released epoch.
        if (peak == 0) {
            if (
                !current.released &&
                current.mutedObserved.compareAndSet(false, true)
            ) {
                emit(NativeMediaStage.OUTPUT_MUTED, measurements, monotonicNanos)
                current.mutedReady.complete(Unit)
            }
        } else if (
            current.released &&
            current.nonzeroObserved.compareAndSet(false, true)
        ) {
            emit(NativeMediaStage.OUTPUT_FIRST_NONZERO, measurements, monotonicNanos)
        }
    }

    fun close() {
        // compareAndSet makes close run only once; the generation bump and unpark come last, so a
        // parked capture thread exits after the deferreds are cancelled.
        if (!closed.compareAndSet(false, true)) return
        captureAuthorization.close(sequence.incrementAndGet())
        outputMute.close()
        capture.getAndSet(null)?.ready?.cancel()
        stoppedReady.get().cancel()
        output.get().mutedReady.cancel()
        playbackReady.get().cancel()
        pumpGeneration.incrementAndGet()
        parkedThread.get()?.let(LockSupport::unpark)
    }

    /**
     * Measurements default to empty, and the timestamp defaults to the time of the call.
     */
    private fun emit(
        stage: NativeMediaStage,
        measurements: Map<String, Long> = emptyMap(),
        monotonicNanos: Long = SystemClock.elapsedRealtimeNanos()
    ) {
        NativeMediaSignals.emit(serverId, stage, measurements, monotonicNanos)
    }
}
