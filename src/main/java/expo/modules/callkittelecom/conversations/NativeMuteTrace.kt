/*
 * Times the steps of a mute transition when a NativeMuteTrace is in the coroutine context.
 * traceNativeMute finds the trace by its Key and calls measure, which emits an entered signal,
 * runs the work, then emits an exited signal in every case. Each signal carries the trace's
 * operationId, so the signals from one transition can be grouped.
 */
package expo.modules.callkittelecom.conversations

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Instruments one Android mute transition, emitting entered/exited signals for each step. */
internal class NativeMuteTrace(
    private val serverId: String,
    private val now: () -> Long = SystemClock::elapsedRealtimeNanos,
    private val emit: (NativeMediaSignal) -> Unit = {
        NativeMediaSignals.emit(it.serverCallId, it.stage, it.measurements, it.elapsedRealtimeNanos)
    },
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<NativeMuteTrace> {
        private val sequence = AtomicLong()
    }

    // Taken from a counter shared by every instance, so each trace gets a distinct id, starting at
    // 1.
    private val operationId = sequence.incrementAndGet()

    suspend fun <T> measure(step: NativeMuteStep, work: suspend () -> T): T {
        signal(step.entered)
        var succeeded = false
        try {
            return work().also { succeeded = true }
        } finally {
            // Runs on return, exception or cancellation; completed is 1 only if work returned.
            signal(step.exited, if (succeeded) 1L else 0L)
        }
    }

    private fun signal(stage: NativeMediaStage, completed: Long? = null) {
        emit(
            NativeMediaSignal(
                serverId,
                stage,
                now(),
                mapOf("operationId" to operationId) +
                    if (completed == null) emptyMap() else mapOf("completed" to completed),
            ),
        )
    }
}

internal suspend fun <T> traceNativeMute(step: NativeMuteStep, work: suspend () -> T): T {
    // With no trace in the context, the work runs and no signals are emitted.
    val trace = coroutineContext[NativeMuteTrace] ?: return work()
    return trace.measure(step, work)
}
