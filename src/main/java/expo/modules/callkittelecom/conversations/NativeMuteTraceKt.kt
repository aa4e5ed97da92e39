@file:JvmName("NativeMuteTraceKt")

package expo.modules.callkittelecom.conversations

import kotlin.coroutines.coroutineContext

internal suspend fun <T> traceNativeMute(step: NativeMuteStep, work: suspend () -> T): T {
    // With no trace in the context, work runs and nothing is emitted.
    val trace = coroutineContext[NativeMuteTrace] ?: return work()
    return trace.measure(step, work)
}
