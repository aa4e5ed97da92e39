package expo.modules.callkittelecom.conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConversationEngine(val context: Context) {
    companion object {
        @Volatile private var instance: ConversationEngine? = null
        /**
         * Double-checked singleton. It stores the application context, so an Activity passed in is
         * never retained by this long-lived engine.
         */
        fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
            instance ?: ConversationEngine(context.applicationContext).also { instance = it }
        }
    }
    var bridgeOwner: Any? = null
        private set
    internal var controlObserver: NativeControlObserver? = null
    private var flushingTerminals = false
    private var policyCheck: Job? = null
    private var policyDirty = false
    private var publishedRevision = 0L
    private var publishing = false
    private var pushToken: String? = null
    private var revision = 0L
    private var routeRevision = 0L
    private var tokenRevision = 0L
    val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    private val telecomRegistration = ConversationTelecomRegistration()
    private val telecom = CallsManager(context).also {
        it.registerAppWithTelecom(
            CallsManager.CAPABILITY_BASELINE or
                CallsManager.CAPABILITY_SUPPORTS_VIDEO_CALLING,
            telecomRegistration.backwardsCompatSdkLevel
        )
    }
    internal var coreAdmission: CoreCallAdmission = object : CoreCallAdmission {
        override suspend fun add(
            attributes: CallAttributesCompat,
            callbacks: CoreCallCallbacks,
            body: CallControlScope.() -> Unit
        ) = telecom.addCall(
            attributes,
            callbacks.answer,
            callbacks.disconnect,
            callbacks.activate,
            callbacks.deactivate,
            body
        )
    }
    private var startingEndpoints: List<CallEndpointCompat> = emptyList()

    init {
        // Track the starting endpoints offered by Telecom; cleared once collection stops.
        jobs.launch {
            try {
                telecom.getAvailableStartingCallEndpoints().collect { startingEndpoints = it }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the scope can stop this collector. Other failures just
                // end collection, and finally resets the endpoints.
                throw e
            } catch (e: Exception) {
            } finally {
                startingEndpoints = emptyList()
            }
        }
    }

    private val metadata: Bundle? =
        context.packageManager.getApplicationInfo(context.packageName, 128).metaData
    internal var policy = JSONObject(mapOf("media" to "livekit", "credentials" to "fromPush", "prewarm" to true))
    /**
     * Without the metadata key, the adapter falls back to "webrtc".
     */
    val mediaAdapter: String = metadata?.getString("VoIPConversationsMediaAdapter") ?: "webrtc"
    private val identities = NativeIdentityReservations()
    private var nativeMedia = AndroidNativeMedia.from(metadata?.getString("ExpoCallKitTelecomAndroidNativeMedia"))
    private val calls = LinkedHashMap<String, Call>()
    private val endedVideoIds = LinkedHashSet<String>()
    private val removals = LinkedHashSet<Call>()
    private val admissions = LinkedHashSet<Call>()
    private val retiredUpdates = LinkedHashMap<String, Call>()
    private val recent: MutableMap<String, Pair<Long, Map<String, Any?>>> = mutableMapOf()
    private val incomingTasks: MutableMap<String, CompletableDeferred<Map<String, Any?>>> = mutableMapOf()
    private val endedIntake = NativeEndedIntake()
    private val pendingTerminals = LinkedHashMap<String, Call>()
    private val incomingPolicy = IncomingPolicy(context)

    init {
        // Re-evaluate the incoming policy when Do Not Disturb settings change.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    recheckIncomingPolicy()
                }
            },
            IntentFilter("android.app.action.INTERRUPTION_FILTER_CHANGED").apply {
                addAction("android.app.action.NOTIFICATION_POLICY_CHANGED")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private var incomingTimeoutMillis =
        (metadata?.getInt("ExpoCallKitTelecomIncomingCallTimeout", 45) ?: 45).coerceAtLeast(1) * 1000L
    private var incomingRingDeadline = IncomingRingDeadline()
    private var platformRemovalDeadlineMillis = 60_000L
    private var platformRemovalNowMillis: () -> Long = { SystemClock.elapsedRealtime() }
    /**
     * Linear backoff. Attempt 3 waits 3000 ms.
     */
    private var lateRemovalBackoffMillis: (Int) -> Long = { attempt -> 1_000L * attempt }
    private var capabilities =
        ConversationCapabilities(metadata?.getBoolean("ExpoCallKitTelecomSupportsHold", true) ?: true)
    private var answerTimeoutMillis =
        (metadata?.getInt("ExpoCallKitTelecomFulfillAnswerCallTimeout", 30) ?: 30).coerceAtLeast(1) * 1000L
    @Volatile private var snapshot: Map<String, Any?> = mapOf("revision" to 0, "conversations" to emptyList<Any>())
    private var routes: Map<String, Any?> = mapOf("revision" to 0, "routes" to emptyList<Any>(), "current" to null)
    private val actions = StartPlacementCoordinator(
        { name, body -> emit(name, body) }, ::actionsCallback
    ).also {
        // Unhandled actions are accepted only when the metadata value is exactly "accept". A
        // missing or other value leaves the flag false.
        it.acceptUnhandled = metadata?.getString("ExpoCallKitTelecomUnhandledAction") == "accept"
    }
    private val audio = context.getSystemService(AudioManager::class.java)
    private var proximity = ConversationProximity(proximityWakeLock(context))

    fun bind(owner: Any?, sender: (String, Map<String, Any?>) -> Unit) {
        // Reset pending bridge actions before switching the owner and sender, so nothing queued
        // for the old bridge goes to the new one.
        actions.resetBridge()
        bridgeOwner = owner
        emit = sender
    }
    fun pushTokenSnapshot(): Map<String, Any?> =
        mapOf("revision" to tokenRevision, "token" to pushToken?.let { mapOf("type" to "fcm", "value" to it) })
    fun updatePushToken(value: String?) {
        // Setting the same token again neither bumps tokenRevision nor emits an event.
        if (pushToken == value) return
        pushToken = value
        tokenRevision += 1
        emit("pushTokenUpdated", pushTokenSnapshot())
    }
    fun receiveCallEnded(payload: Map<String, Any?>): Boolean =
        NativeCallEnded.typed(payload)?.let(::receiveEnded) ?: false
    fun remoteEnd(payload: Map<String, Any?>) = remoteEnd(payload) {}
    internal fun remoteEnd(payload: Map<String, Any?>, onConsumed: () -> Unit) { NativeCallEnded.wire(payload)?.let { receiveEnded(it, onConsumed) } }
    private fun receiveEnded(payload: NativeCallEnded): Boolean = receiveEnded(payload) {}
    private fun receiveEnded(payload: NativeCallEnded, onConsumed: () -> Unit): Boolean {
        // A payload the intake rejects returns false and does not reach onConsumed.
        val ended = endedIntake.accept(payload, onConsumed) ?: return false
        // Acts only when the stored incoming entry is this same object and the call is still live.
        // Otherwise the end is still reported as accepted.
        calls[ended.id]?.takeIf { it.incoming === ended && !it.terminal }?.let {
            // A local end is already in progress: drop this entry's intent and
            // finish the pending local end instead.
            if (it.localEndPending && !it.nonActionEnd) {
                ended.intent = null
                // Started lazily so endJob is assigned before the body runs. With Main.immediate
                // the body could otherwise run inline and see endJob still null.
                if (it.endJob == null) jobs.launch(start = CoroutineStart.LAZY) {
                    completePendingLocalEnd(ended.id, it)
                }.also { job ->
                    it.endJob = job
                    job.start()
                }
                return true
            }
            // Record the end reason only when no terminal action was set before.
            if (it.terminalIntent == null) it.state["endReason"] = payload.reason
            // Any waiter on permission resolves to false. If it was already completed, this has no
            // effect.
            it.permitted.complete(false)
            it.timeout?.cancel()
            it.providedMediaJob?.cancel()
            it.media?.close("ended")
            actions.cancel(ended.id)
            drainEnded(it)
        }
        return true
    }
    private fun drainEnded(current: Call) {
        // Never start a second end job. Skip calls already terminal or whose incoming entry
        // carries no end intent.
        if (current.endJob != null || current.terminal || current.incoming?.intent == null) return
        val id = current.state["id"] as String
        // Lazy start for the same reason: endJob must be set before completePendingLocalEnd can
        // run inline on Main.immediate.
        jobs.launch(start = CoroutineStart.LAZY) {
            completePendingLocalEnd(id, current)
        }.also { job ->
            current.endJob = job
            job.start()
        }
    }
    internal fun canWarmIncoming(id: String): Boolean {
        val call = calls[id] ?: return false
        // Warm only a live call that is not ending, has not passed its ring deadline, and has no
        // end intent queued.
        return !call.terminal && !call.ending && !call.ringExpired && call.incoming?.intent == null
    }
}
