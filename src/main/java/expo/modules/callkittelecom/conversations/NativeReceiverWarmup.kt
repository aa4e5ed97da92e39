package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

// Best-effort receiver warmup stages, bounded by the call's shared NativeMediaBudget.
// Each stage is run in order and the whole warmup is skipped (never failed) if it
// does not finish within the budget.
internal suspend fun warmNativeReceiver(
    remoteTrackReady: suspend () -> Unit,
    subscriberReady: suspend () -> Unit,
    playbackStarted: suspend () -> Unit,
    mutedOutput: suspend () -> Unit,
    decoded: suspend () -> Unit,
    emit: (NativeMediaStage, Map<String, Long>) -> Unit,
) {
    val budget = coroutineContext[NativeMediaBudget]
    val warmupBudgetMs = minOf(2000L, (budget?.let { it.remainingMs() - 250L } ?: 2000L).coerceAtLeast(0L))
    val completed = linkedMapOf<String, Long>(
        "remoteTrackReady" to 0L,
        "subscriberReady" to 0L,
        "playbackStarted" to 0L,
        "mutedOutput" to 0L,
        "decoded" to 0L,
    )
    // `withTimeoutOrNull` cancels the stages at the deadline; the ensureActive rethrow
    // keeps a parent cancellation from being swallowed and misfiring the skip event.
    val success = try {
        withTimeoutOrNull(warmupBudgetMs) {
            remoteTrackReady()
            completed["remoteTrackReady"] = 1L
            subscriberReady()
            completed["subscriberReady"] = 1L
            playbackStarted()
            completed["playbackStarted"] = 1L
            mutedOutput()
            completed["mutedOutput"] = 1L
            decoded()
            completed["decoded"] = 1L
            true
        } ?: false
    } catch (error: CancellationException) {
        currentCoroutineContext().ensureActive()
        false
    }
    // No events after cancellation.
    currentCoroutineContext().ensureActive()
    if (!success) {
        // Bounded skip — never a failure.
        emit(
            NativeMediaStage.PREWARM_RECEIVER_WARMUP_SKIPPED,
            completed + mapOf("warmupMs" to warmupBudgetMs, "remainingMs" to (budget?.remainingMs() ?: -1L)),
        )
    }
}
