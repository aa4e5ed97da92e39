/*
 * Applies a caller-supplied mute action at a playback boundary. It runs at once when nothing is
 * playing; otherwise it waits until playbackStopped or callbackCompleted runs it, and is forced
 * through after OUTPUT_MUTE_BOUNDARY_WAIT_MILLIS. All state changes happen under lock, only one
 * request may be pending, and the suspended caller learns the outcome through the request's
 * deferred.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

internal const val OUTPUT_MUTE_BOUNDARY_WAIT_MILLIS = 100L

internal class NativeOutputMute(
    private val boundaryMissed: () -> Unit = {}
) {
    private var playing = false
    private var closed = false
    private var pending: Request? = null
    private val lock = Any()

    fun playbackStarted() =
        synchronized(lock) {
            if (!closed) playing = true
        }

    fun playbackStopped() =
        synchronized(lock) {
            playing = false
            applyPending()
        }

    suspend fun atPlaybackBoundary(applyMute: () -> Unit) {
        val context = coroutineContext
        context.ensureActive()
        val owner = context[Job]
        val request =
            Request(
                owner = owner,
                applyMute = applyMute
            )
        synchronized(lock) {
            check(!closed)
            // A second request while one is still waiting throws IllegalStateException instead of
            // replacing the first.
            check(pending == null) { "Output mute already pending" }
            if (playing) {
                pending = request
            } else {
                apply(request, missedBoundary = false)
            }
        }
        try {
            // withTimeoutOrNull returns null only on timeout. If playback is still running after
            // 100 ms, the request is forced through with missedBoundary = true, and the second
            // await then returns or rethrows that outcome.
            if (
                withTimeoutOrNull(OUTPUT_MUTE_BOUNDARY_WAIT_MILLIS) {
                    request.applied.await()
                } == null
            ) {
                synchronized(lock) {
                    // The request may already have been taken by playbackStopped,
                    // callbackCompleted or cancelPending, so the identity check keeps it from
                    // being applied twice.
                    if (pending === request) {
                        pending = null
                        apply(request, missedBoundary = true)
                    }
                }
                request.applied.await()
            }
        } catch (error: Throwable) {
            synchronized(lock) {
                if (pending === request) pending = null
                request.applied.cancel()
            }
            throw error
        }
        synchronized(lock) {
            if (pending === request) pending = null
            request.applied.cancel()
        }
    }

    fun callbackCompleted() =
        synchronized(lock) {
            applyPending()
        }

    fun cancelPending() {
        synchronized(lock) {
            val request = pending
            pending = null
            request?.applied?.cancel()
        }
    }

    fun close() =
        synchronized(lock) {
            closed = true
            cancelPending()
        }

    private fun applyPending() {
        val request = pending ?: return
        pending = null
        apply(request, missedBoundary = false)
    }

    // Runs under lock, so applyMute and boundaryMissed execute while other calls on this object
    // block. A request is dropped by cancelling its deferred, which makes the waiter's await throw
    // CancellationException, when the object is closed, the owning job is no longer active, or the
    // deferred was already cancelled.
    private fun apply(
        request: Request,
        missedBoundary: Boolean
    ) {
        if (closed ||
            request.owner?.isActive == false ||
            !request.applied.isActive
        ) {
            request.applied.cancel()
            return
        }
        if (missedBoundary) runCatching { boundaryMissed() }
        try {
            request.applyMute()
            request.applied.complete(Unit)
        } catch (error: Exception) {
            // The failure reaches the suspended caller through its await.
            request.applied.completeExceptionally(error)
        }
    }

    private class Request(
        val owner: Job?,
        val applyMute: () -> Unit
    ) {
        val applied = CompletableDeferred<Unit>()
    }
}
