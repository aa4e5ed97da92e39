/*
 * Tracks whether a conversation is in video mode and serializes changes to it. set holds a mutex,
 * waits up to five seconds for the first observed state, and records a pending request. It then
 * runs the supplied request and suspends until observed reports the matching state. observed
 * completes that request, reports the change with its source, and flags video-off changes nobody
 * requested. close fails all waiters and cancels restorations; applyConversationUpdate changes
 * video only when the requested value differs.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConversationVideo(
    initialVideo: Boolean,
    private val requireLive: () -> Unit,
    private val requireSupported: () -> Unit,
    private val changed: (Boolean, VideoChangeSource) -> Unit,
) {
    private data class Request(
        val enabled: Boolean,
        val source: VideoChangeSource,
        val applied: CompletableDeferred<Unit> = CompletableDeferred(),
    )

    private var pending: Request? = null
    private val mutations = Mutex()
    private val initial = CompletableDeferred<Unit>()
    // Jobs of running restoreFromSystem calls; close cancels them.
    private val restorations = mutableSetOf<Job>()
    var isVideo: Boolean = initialVideo
        private set
    val route = VideoUpgradeRoute()

    suspend fun set(
        enabled: Boolean,
        source: VideoChangeSource,
        request: suspend () -> Unit,
        restoreReceiver: suspend () -> Unit,
    ) = mutations.withLock {
        requireLive()
        requireSupported()
        // The five-second limit covers waiting for the first observation as well as waiting for
        // the change to be applied.
        withTimeout(5_000) {
            initial.await()
            requireLive()
            // Returns before the route is touched, so asking for the current state is a no-op.
            if (isVideo == enabled) return@withTimeout
            val req = Request(enabled, source)
            pending = req
            if (enabled) route.upgrading()
            var restoring = false
            try {
                request()
                req.applied.await()
                requireLive()
                // Set only once the change is confirmed and the conversation is still live, so a
                // timeout or failure before this point makes the finally cancel the upgrade.
                restoring = true
                if (!enabled && route.takeRestore()) restoreReceiver()
            } finally {
                if (pending === req) pending = null
                if (!restoring) route.cancelUpgrade()
            }
        }
    }

    suspend fun restoreFromSystem(restoreReceiver: suspend () -> Unit) = coroutineScope {
        val job = coroutineContext.job
        restorations += job
        try {
            mutations.withLock {
                requireLive()
                if (!isVideo && route.takeRestore()) restoreReceiver()
            }
        } finally {
            restorations -= job
        }
    }

    fun observed(enabled: Boolean): Boolean {
        // The first observation only seeds isVideo and releases set calls waiting on initial; it
        // reports no change.
        if (!initial.isCompleted) {
            isVideo = enabled
            initial.complete(Unit)
            return false
        }
        if (isVideo == enabled) return false
        // A pending enable doesn't match an observed disable, so that change is reported as
        // SYSTEM.
        val pending = pending?.takeIf { it.enabled == enabled && !it.applied.isCompleted }
        if (enabled && pending == null) route.upgrading()
        isVideo = enabled
        changed(enabled, pending?.source ?: VideoChangeSource.SYSTEM)
        pending?.applied?.complete(Unit)
        // True when video was turned off without a matching pending request.
        return !enabled && pending == null
    }

    fun close() {
        val failure = ConversationFailure("invalid_arguments")
        initial.completeExceptionally(failure)
        pending?.applied?.completeExceptionally(failure)
        restorations.toList().forEach(Job::cancel)
        route.selected()
    }
}

suspend fun applyConversationUpdate(
    updateMembers: () -> Unit,
    requestedVideo: () -> Boolean?,
    currentVideo: () -> Boolean,
    changeVideo: suspend (Boolean) -> Unit,
) {
    updateMembers()
    // Members are always updated, even when null means no video change was requested.
    val video = requestedVideo() ?: return
    if (video != currentVideo()) changeVideo(video)
}
