/*
 * Records the timing of one server call's close and release as a coroutine context element.
 * Installing it in the context lets traceNativeClose find it and time each close step through
 * measure. requested and settled bracket the whole operation from the moment the trace was
 * constructed. Every signal carries the same operationId, drawn from a process-wide counter, so
 * the signals from one close can be grouped. The clock and emitter are injectable.
 */
package expo.modules.callkittelecom.conversations

import android.os.SystemClock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

/**
 * Measured close and release evidence for one server call. Durations are
 * elapsed nanoseconds.
 */
class NativeCloseTrace
    internal constructor(
        private val serverId: String,
        private val now: () -> Long = SystemClock::elapsedRealtimeNanos,
        private val emit: (NativeMediaSignal) -> Unit = { NativeMediaSignals.emit(it.serverCallId, it.stage, it.measurements, it.elapsedRealtimeNanos) },
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<NativeCloseTrace> {
            /**
             * The counter is shared by all traces, so the first trace gets operationId 1.
             */
            private val sequence = AtomicLong()
        }

        private val operationId = sequence.incrementAndGet()
        // This timestamp is captured at construction. CLOSE_REQUESTED and RELEASE_COMPLETED both
        // measure from here.
        private val requestedAt = now()

        /** Signals the close request. */
        fun requested() = signal(NativeMediaStage.CLOSE_REQUESTED, requestedAt)

        /** Times [work] and signals its stage with whether it completed. */
        suspend fun <T> measure(
            step: NativeCloseStep,
            work: suspend () -> T,
        ): T {
            val start = now()
            var completed = false
            try {
                // The completed flag is set only when work returns. On an exception or
                // cancellation, the finally block still signals with completed 0 and the error
                // propagates.
                return work().also { completed = true }
            } finally {
                signal(step.stage, start, completed = completed)
            }
        }

        // An error of null reports completed 1 and timeout 0. A TimeoutCancellationException
        // reports completed 0 and timeout 1.
        fun settled(error: Throwable?) =
            signal(
                NativeMediaStage.RELEASE_COMPLETED,
                requestedAt,
                completed = error == null,
                timeout = error is TimeoutCancellationException,
            )

        private fun signal(
            stage: NativeMediaStage,
            start: Long,
            completed: Boolean? = null,
            timeout: Boolean? = null,
        ) {
            // The end time is read once and serves as both the signal timestamp and the duration
            // endpoint. Example: a start of 1000 and an end of 1500 give durationNs 500.
            val end = now()
            emit(
                NativeMediaSignal(
                    serverId,
                    stage,
                    end,
                    buildMap {
                        put("operationId", operationId)
                        put("startedNs", start)
                        put("durationNs", end - start)
                        // The completed and timeout keys are omitted when null, as in requested(),
                        // and are encoded as 1L or 0L otherwise.
                        completed?.let { put("completed", if (it) 1L else 0L) }
                        timeout?.let { put("timeout", if (it) 1L else 0L) }
                    },
                ),
            )
        }
    }

/** Measures [work] when a trace is installed in the coroutine context; otherwise just runs it. */
suspend inline fun <T> traceNativeClose(
    step: NativeCloseStep,
    noinline work: suspend () -> T,
): T {
    // With no trace installed, work runs directly and nothing is emitted. The work lambda is
    // noinline because it is passed on to measure as a value.
    val trace = coroutineContext[NativeCloseTrace.Key] ?: return work()
    return trace.measure(step, work)
}
