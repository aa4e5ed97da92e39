package expo.modules.callkittelecom.conversations

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConversationEngine(
    private val context: Context,
) {
    private var controlObserver: NativeControlObserver?
    private val jobs: CoroutineScope
    private var emit: (String, Map<String, Any?>) -> Unit
    private var policy: JSONObject
    private var nativeMedia: AndroidNativeMedia
    internal val calls: LinkedHashMap<String, Call>

    private fun supplyMedia(current: Call, media: Map<String, Any?>, route: MediaProvisionRoute) {
        signal(current, NativeMediaStage.MEDIA_PROVIDED)
        // On answer the media is only stored; no preparation or start happens here.
        if (route == MediaProvisionRoute.ANSWER) {
            current.providedMedia = media
            return
        }
        val id = current.reservation.id
        prepareMedia(id, mapOf("serverCallId" to id, "media" to media))
        val owner = checkNotNull(current.media)
        // The job is stored before it starts so that its own reset to null in the body can never
        // be overwritten by this assignment.
        val job = jobs.launch(start = CoroutineStart.LAZY) {
            owner.start()
            // Clears the field only if the map still holds this same Call object; a newer call
            // under the same id keeps its own job.
            if (calls[id] === current) current.providedMediaJob = null
        }
        current.providedMediaJob = job
        job.start()
    }

    private fun prepareMedia(id: String, payload: Map<String, Any?>, prewarm: Boolean = true) {
        val current = call(id)

        // Ends the call when its media goes away, unless it is still ringing.
        fun disconnected(disconnection: NativeMediaDisconnection) {
            // Checked before the liveness test, so a call already being ended locally still
            // finishes as remoteEnded when the far side hangs up.
            if (calls[id] === current && current.localEndPending &&
                disconnection == NativeMediaDisconnection.REMOTE_ENDED
            ) {
                terminateLater(id, "remoteEnded")
                return
            }
            if (calls[id] !== current || !live(current)) return
            if (current.reservation.direction == NativeCallDirection.INCOMING &&
                current.state["status"] == "ringing"
            ) {
                if (current.media?.prewarmLost() == true) {
                    signal(current, NativeMediaStage.PREWARM_LOST)
                }
                return
            }
            when (disconnection) {
                NativeMediaDisconnection.REMOTE_ENDED -> terminateLater(id, "remoteEnded")
                NativeMediaDisconnection.CLIENT_INITIATED,
                NativeMediaDisconnection.FAILURE -> terminateLater(id, "failed", EndedFailure.MEDIA)
            }
        }

        // An existing owner is kept, so a later call here with a different payload does not
        // replace the one captured by the factory.
        current.media = current.media ?: NativeMediaOwner(
            provider = nativeMedia,
            audio = current.audio,
            muted = current.state["isMuted"] as? Boolean == true,
            onIssue = { issue ->
                if (calls[id] === current && live(current) && current.state["status"] == "ringing") {
                    emit(
                        "conversationEvent",
                        mapOf(
                            "type" to "prewarmFailed",
                            "payload" to mapOf(
                                "conversationId" to id,
                                "stage" to issue.stage.value,
                                "errorType" to issue.errorType,
                            ),
                        ),
                    )
                }
            },
            factory = { extra ->
                current.connection.observe(NativeMediaConnection.RECONNECTED)
                NativeMediaController(
                    context = context,
                    payload = if (extra == null) payload else payload + ("media" to extra),
                    policy = policy,
                    scope = jobs,
                    onFailed = {
                        disconnected(NativeMediaDisconnection.FAILURE)
                    },
                    onConnected = {
                        if (calls[id] === current) {
                            // When media decides connection, the first connectedAt is kept and a
                            // held call stays held; otherwise media only moves the call to
                            // "connecting".
                            if (current.connection.connectsOnMedia) {
                                current.timeout?.cancel()
                                current.state["connectedAt"] = current.state["connectedAt"] ?: Instant.now().toString()
                                if (current.state["status"] != "held") markConnected(current)
                            } else if (current.state["connectedAt"] == null && current.state["status"] != "held") {
                                current.state["status"] = "connecting"
                            }
                            publish()
                            if (!current.connection.connectsOnMedia && live(current)) signal(current, NativeMediaStage.MEDIA_ACTIVATED)
                        }
                    },
                    onDisconnected = ::disconnected,
                    onConnection = { connection ->
                        if (live(current) && current.connection.observe(connection) && current.state["connectedAt"] != null) {
                            current.state["status"] = current.connection.connected(current.state["status"] == "held")
                            publish()
                        }
                    },
                )
            },
        )
        if (prewarm) current.media?.prewarm()
    }

    private fun observeControl(call: String, action: NativePerformedAction, origin: NativeActionOrigin, route: NativeControlPoint) {
        val observer = controlObserver ?: return
        val (kind, requested) = when (action) {
            is NativePerformedAction.Hold -> NativeControlKind.HOLD to action.held
            is NativePerformedAction.Mute -> NativeControlKind.MUTE to action.muted
            else -> return
        }
        // Any exception from the observer is dropped so it cannot interrupt the action being
        // handled.
        runCatching { observer.observed(NativeControlObservation(call, kind, requested, route, SystemClock.elapsedRealtimeNanos(), origin)) }
    }

    /**
     * Hold and mute receipts are reused only while their control revision is current; other
     * receipts are always reused.
     */
    private fun reusableReceipt(current: Call, action: NativePerformedAction): NativeActionReceipt? {
        val receipt = current.receipts[action] ?: return null
        return when (action) {
            is NativePerformedAction.Hold -> receipt.takeIf { it.controlRevision == current.holdRevision }
            is NativePerformedAction.Mute -> receipt.takeIf { it.controlRevision == current.muteRevision }
            else -> receipt
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ConversationEngine? = null

        /**
         * Double-checked locking on the volatile field; the application context is stored so no
         * shorter-lived context is kept.
         */
        fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
            instance ?: ConversationEngine(context.applicationContext).also { instance = it }
        }
    }
}
