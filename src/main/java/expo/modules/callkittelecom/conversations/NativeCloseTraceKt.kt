@file:JvmName("NativeCloseTraceKt")

package expo.modules.callkittelecom.conversations

import kotlin.coroutines.coroutineContext

/** Measures [work] when a trace is installed in the coroutine context; otherwise just runs it. */
suspend inline fun <T> traceNativeClose(
    step: NativeCloseStep,
    noinline work: suspend () -> T,
): T {
    // Without a trace in the context, work runs unmeasured and no stage is signalled.
    val trace = coroutineContext[NativeCloseTrace.Key] ?: return work()
    return trace.measure(step, work)
}
