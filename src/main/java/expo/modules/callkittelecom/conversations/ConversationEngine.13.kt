package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.Instant

internal class ConversationEngine(
    private val actions: StartPlacementCoordinator,
    private var proximity: ConversationProximity,
) {
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    internal var startingEndpoints: List<CallEndpointCompat> = emptyList()

    internal val calls = linkedMapOf<String, Call>()

    private val endedVideoIds = linkedSetOf<String>()

    internal val removals = linkedSetOf<Call>()
    internal val retiredUpdates = linkedMapOf<String, Call>()

    internal val pendingTerminals = linkedMapOf<String, Call>()

    internal suspend fun completePendingLocalEnd(id: String, current: Call): Boolean {
        // Parsed as nonActionEnd || (!localEndPending && !ending). A non-action end never
        // completes here, and neither does a call with no local end under way.
        if (current.nonActionEnd || !current.localEndPending && !current.ending) return false
        // Concurrent callers share one End receipt. retain/release count its holders, so only the
        // last one to leave removes it.
        val receipt = current.receipts.getOrPut(NativePerformedAction.End) {
            NativeActionReceipt(
                id,
                current.localEndOrigin,
                NativePerformedAction.End,
                serverCallId(current),
                current.state["status"] == "ringing",
            )
        }
        receipt.retain()
        try {
            current.ending = true
            current.incoming?.intent = null
            current.terminalIntent = null
            current.state["endReason"] = "local"
            receipt.completeFromRemote()
            if (current.admitted) {
                // Only admitted calls reach the platform, so only they get a core removal.
                startCoreRemoval(current, current.ready.await(), DisconnectCause(DisconnectCause.LOCAL))
            }
            receipt.perform(
                { terminal(id, "local", false) },
                ::publish,
            ) { name, body ->
                emit(name, body)
                // Releases the hold only after the event is emitted, so the flush that follows can
                // publish it.
                current.holdingTerminal = false
                flushTerminals()
            }
        } finally {
            // The last holder of the end receipt clears it and the pending local end.
            if (receipt.release() == 0) {
                current.receipts.remove(NativePerformedAction.End, receipt)
                current.localEndPending = false
            }
        }
        return true
    }

    internal suspend fun disconnectCore(
        call: Call,
        controls: CallControlScope,
        disconnectCause: DisconnectCause,
    ): CoreDisconnectOutcome = startCoreRemoval(call, controls, disconnectCause).await()

    private fun startCoreRemoval(
        call: Call,
        cause: CallControlScope,
        disconnectCause: DisconnectCause,
    ): Deferred<CoreDisconnectOutcome> {
        // Only the first start records the platform id, joins removals and launches the completion
        // job. Later callers await the same deferred.
        val wasStarted = call.disconnect.started
        if (!wasStarted) {
            call.platformCallId = cause.callId.uuid
            removals += call
        }
        val result = call.disconnect.start { cause.disconnect(disconnectCause) }
        if (!wasStarted) {
            jobs.launch {
                result.await()
                completeLateRemoval(call)
            }
        }
        return result
    }

    internal fun completeLateRemoval(call: Call) {
        // Returns early when the call is no longer in removals, so running this a second time does
        // nothing.
        if (!removals.remove(call)) return
        val callId = call.reservation.id
        val finalEvent = call.state["ended"] as? Map<*, *>
        val remaining = finalEvent?.withoutRemainingPlatformCall()
        // A reference check: a changed end event means a platform call was stripped from it. It is
        // republished only if the id is free and not reused.
        if (remaining != null && remaining !== finalEvent) {
            call.state["ended"] = remaining
            if (!call.removalIdReused && !calls.containsKey(callId)) {
                retiredUpdates[callId] = call
                publish()
            }
        }
        ConversationPlatformCalls.didRemove(
            PlatformCallRemoved(
                callId,
                checkNotNull(call.platformCallId),
                (finalEvent?.get("at") as? String)?.let(Instant::parse),
            ),
        )
    }

    private fun terminal(callId: String, reason: String, current: Boolean = true) {
        val call = calls[callId] ?: return
        // Later calls for an already-ended id do nothing.
        if (call.terminal) return
        call.terminal = true
        // Only the most recent 128 ended ids are remembered.
        endedVideoIds += callId
        // The set keeps insertion order, so first() is the oldest id. Adding an id already present
        // does not move it.
        if (endedVideoIds.size > 128) {
            endedVideoIds -= endedVideoIds.first()
        }
        call.video.close()
        call.active = false
        call.providedMediaJob?.cancel()
        call.providedMedia = null
        // Anyone still awaiting ready fails with unknown_conversation instead of hanging.
        call.ready.completeExceptionally(ConversationFailure("unknown_conversation"))
        call.holdingTerminal = !current
        call.audio.close()
        call.permitted.complete(false)
        call.timeout?.cancel()
        call.collectors?.cancel()
        call.state["status"] = "ended"
        call.state["ended"] = conversationEnd(
            Instant.now().toString(),
            reason,
            call.failure,
            call.media?.answerFailure,
        )
        call.visible = true
        pendingTerminals[callId] = call
        call.media?.close(
            if (reason == "local" && call.state["connectedAt"] == null) {
                "declined"
            } else {
                "ended"
            },
        )
        actions.cancel(callId)
        // After a framework reset with no disconnect yet, removal is started here. holdingTerminal
        // is forced true only while it starts, then restored.
        if (call.failure == EndedFailure.FRAMEWORK_RESET && !call.disconnect.started) {
            call.controls?.let { cause ->
                val prior = call.holdingTerminal
                call.holdingTerminal = true
                startCoreRemoval(call, cause, DisconnectCause(DisconnectCause.LOCAL))
                call.holdingTerminal = prior
            }
        }
        if (current) publish()
    }

    private fun canUseAudio(call: Call): Boolean =
        live(call) && call.connection.canUseAudio(call.admitted, call.active, call.state["status"] == "held")

    // Prefers the route of a call already using audio, then a wired headset, then a single
    // Bluetooth device; audio-only calls fall back to the earpiece or a lone speaker.
    private fun preferredStartingEndpoint(video: Boolean): CallEndpointCompat? {
        val knownDestination = calls.values.firstOrNull(::canUseAudio)?.endpoint
        startingEndpoints
            .firstOrNull { it.identifier == knownDestination?.identifier }
            ?.let { return it }
        startingEndpoints
            .firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
            ?.let { return it }
        val bluetooth = startingEndpoints.filter { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
        // Two or more Bluetooth devices give null rather than falling through to the earpiece.
        if (bluetooth.isNotEmpty()) return bluetooth.singleOrNull()
        // Video calls take no earpiece or speaker default.
        if (video) return null
        startingEndpoints
            .firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }
            ?.let { return it }
        // The speaker is chosen only when it is the sole endpoint.
        return startingEndpoints
            .singleOrNull()
            ?.takeIf { it.type == CallEndpointCompat.TYPE_SPEAKER }
    }

    private fun route(endpoint: CallEndpointCompat) = mapOf(
        "id" to endpoint.identifier.toString(),
        "name" to endpoint.name.toString(),
        "type" to when (endpoint.type) {
            CallEndpointCompat.TYPE_SPEAKER -> "builtInSpeaker"
            CallEndpointCompat.TYPE_EARPIECE -> "builtInReceiver"
            CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"
            CallEndpointCompat.TYPE_WIRED_HEADSET -> "headphones"
            else -> "other"
        },
    )

    internal fun updateRoutes(callId: String?, endpoint: CallEndpointCompat?) {
        // An unknown or null id returns before refreshRoutes runs.
        val call = callId?.let(calls::get) ?: return
        endpoint?.let { destination ->
            val route = call.video.route.observed(
                VideoUpgradeRoute.Endpoint(
                    destination.identifier.toString(),
                    when (destination.type) {
                        CallEndpointCompat.TYPE_SPEAKER -> VideoUpgradeRoute.Kind.SPEAKER
                        CallEndpointCompat.TYPE_EARPIECE -> VideoUpgradeRoute.Kind.RECEIVER
                        CallEndpointCompat.TYPE_WIRED_HEADSET,
                        CallEndpointCompat.TYPE_BLUETOOTH -> VideoUpgradeRoute.Kind.PRIVATE
                        else -> VideoUpgradeRoute.Kind.OTHER
                    },
                ),
            )
            call.endpoint = destination
            // A route change restores the video receiver later, and only for calls not currently
            // on video.
            if (route && !call.video.isVideo) restoreVideoReceiverLater(call)
            ((call.state["payload"] as? Map<*, *>)?.get("serverCallId") as? String)
                ?.let {
                    NativeMediaSignals.emit(
                        it,
                        NativeMediaStage.ENDPOINT_READY,
                        mapOf("type" to destination.type.toLong()),
                    )
                }
        }
        refreshRoutes()
    }

    private fun refreshProximity() {
        val activeCall = calls.values.firstOrNull(::canUseAudio)
        proximity.update(activeCall != null, activeCall?.endpoint?.type)
    }

}
