package expo.modules.callkittelecom.conversations

import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> withNativeMediaDeadline(
    timeoutMs: Long,
    timeSource: TimeSource = TimeSource.Monotonic,
    block: suspend CoroutineScope.() -> T,
): T {
    val mark = timeSource.markNow()
    val outerBudget = coroutineContext[NativeMediaBudget.Key]
    // Remaining time is the smaller of this call's budget and any enclosing one; e.g. 500 ms here
    // with 200 ms left outside gives 200.
    val localBudget = NativeMediaBudget {
        minOf(
            timeoutMs - mark.elapsedNow().inWholeMilliseconds,
            outerBudget?.remainingMs() ?: Long.MAX_VALUE,
        )
    }
    var timeoutCause: TimeoutCancellationException? = null
    // The result is wrapped so that a null value from the block is not mistaken for a timeout.
    val result =
        withTimeoutOrNull(timeoutMs) {
            try {
                withContext(localBudget) { NativeDeadlineResult(block()) }
            } catch (error: TimeoutCancellationException) {
                // Kept so the timeout can be recorded and rethrown after withTimeoutOrNull turns
                // it into null.
                timeoutCause = error
                throw error
            }
        }
    if (result != null) return result.value
    // A timeout of zero or less never runs the block; withTimeout then gives its timeout at once.
    val cause = requireNotNull(timeoutCause ?: runCatching { withTimeout(timeoutMs) {} }.exceptionOrNull() as? TimeoutCancellationException)
    coroutineContext[NativeMediaDeadlines.Key]?.record(cause, timeoutMs)
    throw cause
}
