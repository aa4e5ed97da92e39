/*
 * Bridges app-facing phone commands and queries to a shared conversation engine, keeping one
 * mutable Leg per call keyed by its server call id. `install` wires engine upstream events, native
 * timing maps, incoming-push outcomes, media signals and conversation actions into handlers that
 * update those legs, so it must run before most other calls: `application` is lateinit and the
 * `engine` getter depends on it. Handlers and launched commands run on a main-thread scope, so the
 * leg and monitor maps are changed from the main thread. `state()` merges the engine snapshot with
 * leg fields and a remembered last state to report status after a conversation has gone. Telemetry
 * is buffered until a sink is attached.
 */
package app.phone.nativebridge

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import expo.modules.callkittelecom.conversations.CallPushIntake
import expo.modules.callkittelecom.conversations.ConversationAction
import expo.modules.callkittelecom.conversations.ConversationActionResult
import expo.modules.callkittelecom.conversations.ConversationActions
import expo.modules.callkittelecom.conversations.ConversationControls
import expo.modules.callkittelecom.conversations.ConversationEngine
import expo.modules.callkittelecom.conversations.ConversationMedia
import expo.modules.callkittelecom.conversations.ConversationPlatformCalls
import expo.modules.callkittelecom.conversations.ConversationPresentation
import expo.modules.callkittelecom.conversations.NativeIncomingObserver
import expo.modules.callkittelecom.conversations.NativeIncomingOutcomes
import expo.modules.callkittelecom.conversations.NativeIncomingResult
import expo.modules.callkittelecom.conversations.NativeMediaObserver
import expo.modules.callkittelecom.conversations.NativeMediaSignals
import expo.modules.callkittelecom.conversations.NativeMediaStage
import expo.modules.callkittelecom.conversations.NativeMediaTiming
import expo.modules.callkittelecom.conversations.NativeUpstreamEvent
import expo.modules.callkittelecom.conversations.PlatformCallReconcileOutcome
import expo.modules.kotlin.Promise
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PhoneV2Calls {
    /**
     * Cached "any leg still pending" flag, volatile so `hasActiveCall` sees the latest value from
     * any thread; it changes only in `refreshPendingAdmission`, so every write to `Leg.pending` or
     * removal of a pending leg must be followed by that call.
     */
    @Volatile private var pendingAdmission = false
    /**
     * Set once by `install`; reading it, or `engine`, before then throws
     * `UninitializedPropertyAccessException`.
     */
    internal lateinit var application: Context
    internal fun refreshPendingAdmission() {
        pendingAdmission = legs.values.any(Leg::pending)
    }
    internal var installed = false
    internal lateinit var presentation: PhoneV2Presentation
    internal var presentationRefresh: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; `Main.immediate` runs on the
     * main thread without redispatching when already there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The first callback reconciles the platform call for a conversation id through the engine;
     * the second notifies voice-event listeners.
     */
    internal val platformCleanup = PhoneV2PlatformCleanup(
        { conversationId -> ConversationPlatformCalls.reconcile(application, conversationId) },
        { PhoneVoiceEvents.changed() },
    )
    /**
     * Keyed by server call id; insertion order lets `pruneLegs` drop the oldest eligible leg
     * first.
     */
    internal val legs = linkedMapOf<String, Leg>()
    /**
     * At most one monitor job per server id, started by `monitor` and cancelled when the call
     * ends, fails or is reported otherwise.
     */
    internal val monitors: MutableMap<String, Job> = linkedMapOf()
    var telemetry: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Identity fields from the last `state()` call that found a conversation or leg, so later
     * states still carry ids after the engine snapshot empties.
     */
    private var lastState: Map<String, Any?> = emptyMap()
    private val pendingTelemetry = ArrayDeque<Map<String, Any?>>()
    /**
     * Resolved on every access, not cached.
     */
    internal val engine: ConversationEngine get() = ConversationEngine.get(application)

    /**
     * Flushes buffered entries oldest first; the loop re-checks the sink each turn and stops if it
     * is cleared mid-drain. Call after attaching a sink.
     */
    fun drainTelemetry() {
        while (pendingTelemetry.isNotEmpty() && telemetry != null) {
            telemetry?.invoke(pendingTelemetry.removeFirst())
        }
    }

    internal fun recordTelemetry(values: Map<String, Any?>) {
        // With a sink attached the entry goes out at once, ahead of any still-buffered entries,
        // which wait for `drainTelemetry`.
        telemetry?.let { emit -> emit(values); return }
        // Keep only the newest entries until a telemetry sink is attached.
        if (pendingTelemetry.size == 64) pendingTelemetry.removeFirst()
        // With 64 entries buffered, a 65th drops the oldest, so the size stays 64.
        pendingTelemetry.addLast(values)
    }

    /**
     * Removes legs in insertion order while 64 or more remain, taking only legs that are not
     * pending and whose conversation is gone from the snapshot. It returns when none qualifies, so
     * the map can stay at 64 or more; with 64 legs and one eligible, one is removed and the loop
     * ends at 63.
     */
    internal fun pruneLegs() {
        while (legs.size >= 64) {
            val key = legs.entries
                .firstOrNull { !it.value.pending && conversation(it.value.serverId) == null }
                ?.key ?: return
            legs.remove(key)
        }
    }

    /**
     * Synchronized and guarded by `installed`, which is set only after every registration below
     * has run.
     */
    @Synchronized
    fun install(context: Context) {
        if (installed) return
        application = context.applicationContext
        // System command outcomes are observed on the scope; failures surface as a toast through
        // `showCommandError`.
        PhoneV2SystemCommands({ showCommandError(application, it) }, TelemetryRecorder(this)).observe(scope, ConversationControls.systemOutcomes)
        // Undispatched start runs the collector on the current thread up to its first suspension,
        // so collection begins before `install` goes on.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ConversationEngine.upstreamEvents(application).collect { event ->
                val leg = event.conversationId?.let(legs::get)
                when (event) {
                    is NativeUpstreamEvent.Placed -> { leg?.id = event.systemCallId }
                    is NativeUpstreamEvent.Cancelled -> event.conversationId?.let { serverId ->
                        legs.values.filter { it.id == event.systemCallId || it.serverId == serverId }.forEach {
                            it.pending = false
                            refreshPendingAdmission()
                        }
                    }
                    is NativeUpstreamEvent.PlacementFailed -> event.conversationId?.let { serverId ->
                        legs.values.filter { it.id == event.systemCallId || it.serverId == serverId }.forEach {
                            it.pending = false
                            refreshPendingAdmission()
                        }
                        // Unlike a cancellation, a failed placement also stops the monitor and
                        // drops the leg.
                        monitors.remove(serverId)?.cancel()
                        legs.remove(serverId)
                    }
                    else -> Unit
                }
            }
        }
        // Native timing maps are handled on the scope so leg changes stay on the main thread.
        PhoneNativeControl.timing = {
            scope.launch {
                // Maps without a call id are request timings, sent on as telemetry.
                val callId = it["sid"] as? String ?: return@launch recordTelemetry(it)
                val native = it["stage"] as? String
                // The enqueue stage has no media stage and is ignored.
                if (native == "nativeCallEnqueued") return@launch
                // Timings for a call id no leg holds are dropped.
                val entry = legs.values.firstOrNull { leg -> leg.callId == callId } ?: return@launch
                // Any unlisted stage name falls to MEDIA_ACTIVATE_TIMEOUT, as
                // "connectNotRequested" does explicitly; for example "other" becomes
                // MEDIA_ACTIVATE_TIMEOUT and then status "activationTimedOut".
                val stage = when (native) {
                    "nativeCallReported" -> NativeMediaStage.MEDIA_ROUTING
                    "platformCallEstablished" -> NativeMediaStage.MEDIA_ACTIVATED
                    "systemCallRequested" -> NativeMediaStage.SYSTEM_CALL_REQUESTED
                    "systemCallConnected" -> NativeMediaStage.CONNECTED
                    "endRequested" -> NativeMediaStage.END_REQUESTED
                    "platformCallRemoved" -> NativeMediaStage.CONFIRMATION_SUCCEEDED
                    "mediaStopped" -> NativeMediaStage.END_STARTED
                    "platformRemovalFailed" -> NativeMediaStage.PLATFORM_REMOVAL_FAILED
                    "connectNotRequested" -> NativeMediaStage.MEDIA_ACTIVATE_TIMEOUT
                    else -> NativeMediaStage.MEDIA_ACTIVATE_TIMEOUT
                }
                // Only some stages advance the enrollment record; MEDIA_ROUTING,
                // SYSTEM_CALL_REQUESTED and END_REQUESTED map to null and leave `control`
                // unchanged.
                val status = when (stage) {
                    NativeMediaStage.MEDIA_ACTIVATED -> "activated"
                    NativeMediaStage.CONNECTED -> "connected"
                    NativeMediaStage.END_STARTED -> "mediaEnded"
                    NativeMediaStage.CONFIRMATION_SUCCEEDED -> "systemConfirmed"
                    NativeMediaStage.PLATFORM_REMOVAL_FAILED,
                    NativeMediaStage.MEDIA_ACTIVATE_TIMEOUT -> "activationTimedOut"
                    else -> null
                }
                if (status != null) entry.control = PhoneDeviceEnrollmentStore.advanceRecord(application, entry.control, status)
                // Every mapped stage is forwarded to the engine with a monotonic elapsed-realtime
                // timestamp, whether or not a status was set.
                ConversationEngine.timing(NativeMediaTiming(stage, entry.callId, entry.identity, SystemClock.elapsedRealtimeNanos()))
            }
        }
        CallPushIntake.configure(PhoneV2Decoder, PhoneV2CallsAdmission)
        // Incoming outcomes are matched to legs by server call id.
        NativeIncomingOutcomes.observers.add(NativeIncomingObserver { outcome ->
            val leg = legs[outcome.serverCallId]
            val result = outcome.result
            // A reported call gets its system id and stops counting as pending admission.
            if (result is NativeIncomingResult.Reported) {
                leg?.id = result.id
                leg?.pending = false
                refreshPendingAdmission()
                // If the server side already ended — confirmed, or a local expiry in seconds at or
                // before now — the new call is declined in the background and its leg dropped.
                // Example: expiry 1000 and a clock of 1_000_500 ms gives 1000 <= 1000, so it
                // declines.
                if (
                    leg != null && leg.serverWatch.expiry.let { expiry ->
                        expiry is PhoneV2ServerEndSource.Confirmed ||
                            (expiry is PhoneV2ServerEndSource.Local &&
                                expiry.value <= System.currentTimeMillis() / 1_000)
                    }
                ) {
                    detachedRequest(leg, "decline")
                    legs.remove(outcome.serverCallId)
                }
            } else {
                // Any result other than Reported retires the leg: pending cleared, monitor
                // cancelled, leg removed.
                leg?.pending = false
                refreshPendingAdmission()
                monitors.remove(outcome.serverCallId)?.cancel()
                legs.remove(outcome.serverCallId)
            }
        })
        // All conversation actions are routed through `handle`.
        ConversationActions.configure(::handle)
        scope.launch { RemovedWatcher.watch() }
        presentation = PhoneV2Presentation(application)
        ConversationPresentation.configure(presentation)
        // A leg matches when either its server id or its system id equals the event's
        // serverCallId.
        NativeMediaSignals.observers.add(NativeMediaObserver { event ->
            val leg = legs.values.firstOrNull { it.serverId == event.serverCallId || it.id == event.serverCallId }
            // The answer-request time is kept for telemetry, which receives it with every media
            // event.
            if (event.stage == NativeMediaStage.ANSWER_REQUESTED) leg?.answerNanos = event.elapsedRealtimeNanos
            // On the first accepted answer of a connecting or connected call, the live update's
            // join request is answered once with the leg's chosen surface action, and only when
            // that update asks to join for the same call id.
            if (
                event.stage == NativeMediaStage.ANSWER_ACCEPTED &&
                leg != null &&
                !leg.requestAnswer.answered &&
                conversation(leg.serverId)?.get("status") in setOf("connecting", "connected")
            ) {
                PhoneLiveUpdate.current
                    ?.takeIf { it.asksToJoin && it.callId == leg.callId }
                    ?.let { update ->
                        leg.requestAnswer.respondOnce {
                            PhoneCallSurfaceInbox.enqueue(application, leg.answerChoice.surfaceAction, leg.callId, update.requestId)
                        }
                    }
            }
            // Accepted calls that carry an invitation are written to the finished-invitations file
            // under the leg's server id.
            if (event.stage == NativeMediaStage.ANSWER_ACCEPTED && leg?.invitationId != null) rememberInvitation(leg.serverId)
            // Started legs count as connected only at MEDIA_ACTIVATED; push legs also at
            // CONNECTED. `provideMedia` waits on this flag.
            if (
                event.stage == NativeMediaStage.MEDIA_ACTIVATED ||
                (event.stage == NativeMediaStage.CONNECTED && leg?.origin == Origin.PUSH)
            ) leg?.connected = true
            // The system id is preferred; the event's id is used when no leg matches.
            if (event.stage == NativeMediaStage.PLATFORM_REMOVAL_FAILED) {
                platformCleanup.removalFailed(leg?.id ?: event.serverCallId)
            }
            // Events for which no telemetry properties are built record nothing.
            PhoneV2Telemetry.properties(event, leg?.answerNanos)?.let(::recordTelemetry)
            PhoneVoiceEvents.changed()
        })
        installed = true
    }

    /**
     * Anything other than a list under "conversations" yields an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun conversations(): List<Map<String, Any?>> =
        engine.snapshot["conversations"] as? List<Map<String, Any?>> ?: emptyList()

    /**
     * Matches by conversation id or by the payload's serverCallId, so both system and server ids
     * find the conversation.
     */
    internal fun conversation(id: String): Map<String, Any?>? =
        conversations().firstOrNull {
            it["id"] == id || (it["payload"] as? Map<*, *>)?.get("serverCallId") == id
        }

    /**
     * The first conversation whose status is not "ended", so an "ending" call still counts as
     * current.
     */
    private fun current(): Map<String, Any?>? = conversations().firstOrNull { it["status"] != "ended" }
    /**
     * Tries the conversation id as a leg key first, then the payload's serverCallId.
     */
    private fun legOf(conversation: Map<String, Any?>): Leg? =
        (conversation["id"] as? String)?.let(legs::get)
            ?: ((conversation["payload"] as? Map<*, *>)?.get("serverCallId") as? String)?.let(legs::get)
    private fun currentLeg(): Leg? = current()?.let(::legOf)

    /**
     * Always false before install; otherwise the cleanup decides from whether any conversation
     * exists, ended ones included, and whether an admission is pending.
     */
    fun hasActiveCall(): Boolean =
        installed &&
            platformCleanup.blocksNewCall(
                conversations().isNotEmpty(),
                pendingAdmission,
            )

    /**
     * Returns an id only when the current conversation is ringing.
     */
    fun incomingKey(): String? = current()?.takeIf { it["status"] == "ringing" }?.get("id") as? String
    /**
     * True for any conversation found, whatever its status.
     */
    fun hasTelecomKey(id: String): Boolean = installed && conversation(id)?.get("status") != null
    fun logicalCallId(id: String): String? = legs.values.firstOrNull { it.id == id }?.callId
    fun ownsCall(callId: String): Boolean = currentLeg()?.callId == callId
    fun getStatus(): String = state()["status"] as? String ?: "idle"

    /**
     * Swaps in the renewed record only for unanswered, ringing legs of the same account and
     * device; other legs keep their record.
     */
    fun enrollmentRenewed(record: PhoneDeviceEnrollmentStore.Record) {
        legs.values.filter {
            it.answerNanos == null &&
                conversation(it.serverId)?.get("status") == "ringing" &&
                it.control.accountId == record.accountId &&
                it.control.deviceId == record.deviceId
        }.forEach { it.control = record }
    }
    fun ownerEpoch(): Long = PhoneV2Enrollment.epoch

    /**
     * Joins the line and account labels with a middle dot, dropping nulls; for example line "Work"
     * and no account gives "Work", and an all-blank result gives null.
     */
    fun surfaceLabel(): String? {
        val leg = currentLeg() ?: return null
        val surface = PhoneLiveUpdate.current?.takeIf { it.callId == leg.callId } ?: return null
        return listOfNotNull(surface.lineLabel, surface.accountLabel).joinToString(" \u00b7 ").takeIf { it.isNotBlank() }
    }

    fun ringingCaller(): RingingCaller {
        val leg = currentLeg()
        // A blank name falls back to the number; with no current leg the title is "Phone call".
        val title = leg?.let { it.name.ifBlank { it.number } } ?: "Phone call"
        return RingingCaller(title, leg?.number, surfaceLabel())
    }

    fun refreshCallNotification(context: Context) {
        // Fully qualified so the package-level function is called, not this member again.
        app.phone.nativebridge.refreshCallNotification(context)
    }

    fun incomingActivityFocused(context: Context, id: String) {
        // Unknown system ids are ignored.
        val leg = legs.values.firstOrNull { it.id == id } ?: return
        PhonePush.receipt(
            PhonePush.trace(context, leg.callId, leg.invitationId, leg.control.deviceId),
            PhoneIncomingPushTrace.Stage.ACTIVITY_FOCUSED,
        )
    }

    /**
     * Starts at most one monitor per server id. The expiry arrives in milliseconds and is stored
     * in whole seconds, truncating, as the local end source before the job launches; for example
     * 90_500 becomes 90.
     */
    internal fun monitor(serverId: String, expiry: Long) {
        if (monitors.containsKey(serverId)) return
        legs[serverId]?.serverWatch?.expiry = PhoneV2ServerEndSource.Local(expiry / 1_000)
        monitors[serverId] = scope.launch { monitorCall(serverId, expiry) }
    }

    /**
     * The leg and the conversation are read before the engine acts. The terminal outcome below
     * uses the status from before the decision, so a ringing call reports CANCELLED, not ENDED.
     * Running on Main.immediate keeps the leg map changes on the main thread.
     */
    private suspend fun handle(action: ConversationAction): ConversationActionResult =
        withContext(Dispatchers.Main.immediate) {
            // Actions may carry no control id; the leg and conversation are then null.
            val id = action.controlId
            val leg = id?.let(legs::get)
            val conversation = id?.let(::conversation)
            when (action) {
                is ConversationAction.AnswerRequested -> {
                    // An answer without an id is refused while any non-ended conversation exists.
                    if (id == null && current() != null) throw IllegalStateException("A call is already active.")
                    val result = LegActionRouter(action)()
                    // After routing, waits for the first MediaConnecting event carrying this leg's
                    // system id before recording the answer; if none arrives the coroutine keeps
                    // waiting on the scope.
                    leg?.let { accepted ->
                        scope.launch {
                            ConversationEngine.upstreamEvents(application)
                                .filterIsInstance<NativeUpstreamEvent.MediaConnecting>()
                                .first { it.systemCallId == accepted.id }
                            PhoneLiveUpdate.noteAnswerRequested(accepted.invitationId)
                            PhonePush.receipt(
                                PhonePush.trace(application, accepted.callId, accepted.invitationId, accepted.control.deviceId),
                                PhoneIncomingPushTrace.Stage.ANSWER_REQUESTED,
                            )
                            PhoneNativeControl.answered(accepted.callId)
                        }
                    }
                    result
                }
                is ConversationAction.PlacementRequested -> {
                    // Placement is refused while any non-ended conversation exists.
                    if (current() != null) throw IllegalStateException("A call is already active.")
                    LegActionRouter(action)()
                }
                is ConversationAction.PlacementFailed -> {
                    val result = LegActionRouter(action)()
                    leg?.invitationId?.let { PhoneLiveUpdate.noteCancelled(it, scope) }
                    id?.let(legs::remove)
                    // Removing the leg may remove the only pending one, so the cached flag is
                    // recomputed.
                    refreshPendingAdmission()
                    result
                }
                is ConversationAction.RemoteEnded, is ConversationAction.ServerEndRequested -> {
                    val result = LegActionRouter(action)()
                    id?.let(monitors::remove)?.cancel()
                    // Any other prior status, such as "ending" or an unknown conversation, gives
                    // null: the live update is left alone while the push trace and control still
                    // get ENDED.
                    val terminal = when (conversation?.get("status")) {
                        "ringing" -> PhoneNativeControlOutcome.CANCELLED
                        "dialing", "connecting", "connected", "held" -> PhoneNativeControlOutcome.ENDED
                        else -> null
                    }
                    if (terminal != null) PhoneLiveUpdate.finish(terminal, leg?.invitationId)
                    leg?.let {
                        PhoneIncomingPushTrace.terminal(it.callId, terminal ?: PhoneNativeControlOutcome.ENDED)
                        PhoneNativeControl.ended(it.control, it.callId, terminal ?: PhoneNativeControlOutcome.ENDED, 1_000)
                    }
                    result
                }
                is ConversationAction.TerminalRequested -> {
                    val result = LegActionRouter(action)()
                    // Marks the system call as asked to end, for the platform cleanup.
                    id?.let(platformCleanup::systemRequested)
                    result
                }
                else -> LegActionRouter(action)()
            }
        }

    /**
     * A decline is sent directly with a 2-second timeout; other actions go through end recovery,
     * given a request callback and a status-check callback.
     */
    internal suspend fun sendEndControl(leg: Leg, action: String) {
        if (action == "decline") {
            PhoneNativeControl.request(leg.control, action, leg.fields(), timeoutMillis = 2_000)
            return
        }
        PhoneV2EndRecovery.command(
            action,
            { requestEnd(leg, action) },
            { requestEndStatus(leg) },
        )
    }

    /**
     * Fire-and-forget: any failure, cancellation included, is absorbed by `runCatching`.
     */
    internal fun detachedRequest(leg: Leg, action: String) {
        scope.launch {
            runCatching { PhoneNativeControl.request(leg.control, action, leg.fields()) }
        }
    }

    internal fun cleanupClaim(leg: Leg, identity: AtomicReference<String?>) {
        scope.launch { app.phone.nativebridge.cleanupClaim(leg, identity) }
    }

    fun startPlacement(context: Context, display: Map<String, Any?>, promise: Promise) {
        install(context)
        scope.launch { placeOutgoingCall(context, display, promise) }
    }

    suspend fun endPlacement(id: String, reason: String) {
        // Any other reason throws `IllegalStateException`.
        check(reason in setOf("failed", "unanswered"))
        // Unknown ids return quietly, and calls outside the active phases are not reported again.
        val conversation = conversation(id) ?: return
        if (conversation["status"] in PhoneV2ServerEnds.activePhases) {
            engine.report(id, mapOf("type" to "ended", "reason" to reason))
        }
    }

    fun connect(context: Context, values: Map<String, Any?>, promise: Promise) {
        install(context)
        scope.launch {
            // Without a system call yet, the connection starts one; its id resolves the promise.
            val id = values["systemCallId"] as? String ?: return@launch connect(values, context, promise)
            // Cancellation is rethrown so scope cancellation never becomes a promise rejection;
            // other failures reject with CALL_FAILED.
            try {
                provideMedia(id, values)
                promise.resolve(state())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                promise.reject("CALL_FAILED", e.message, e)
            }
        }
    }

    /**
     * Requires a leg and a conversation in an active phase. A placement-only leg adopts the
     * connection's ids once, switches to a full leg and starts its monitor; any other leg must
     * match call id, generation and participant identity or `check` throws.
     */
    suspend fun provideMedia(id: String, values: Map<String, Any?>) {
        val leg = checkNotNull(legs[id]) { "The call is no longer available." }
        val connection = PhoneRoomConnection.parse(values)
        check(conversation(id)?.get("status") in PhoneV2ServerEnds.activePhases) { "The call has ended." }
        if (leg.placementOnly) {
            check(connection.direction == "outgoing") { "The outgoing call changed." }
            leg.callId = connection.callId
            leg.generation = connection.generation
            leg.invitationId = connection.invitationId
            leg.identity = connection.participantIdentity
            leg.control = connection.controlRecord(application, leg.control)
            leg.serverFirst = connection.endOnServerFirst
            leg.placementOnly = false
            monitor(id, connection.expiresAt)
            PhoneVoiceEvents.changed()
        } else {
            check(
                connection.callId == leg.callId &&
                    connection.generation == leg.generation &&
                    connection.participantIdentity == leg.identity
            )
        }
        // The poll re-reads the conversation every 20 ms until both flags are set or the call
        // leaves its active phases.
        ConversationMedia.provide(application, id, PhoneV2Wire.media(connection))
        // Wait until media is connected and the server has answered, or the call leaves its active phases.
        while (
            conversation(id)?.get("status") in PhoneV2ServerEnds.activePhases &&
            !(leg.connected && leg.serverAnswered)
        ) {
            delay(20)
        }
        // Returns normally only when connected, server-answered and still active.
        if (leg.connected && leg.serverAnswered && conversation(id)?.get("status") in PhoneV2ServerEnds.activePhases) return
        // A remote or unanswered server end ends quietly; any other exit throws with the server
        // failure or a default message.
        if (leg.serverEnd !in setOf(PhoneV2ServerEnds.End.REMOTE, PhoneV2ServerEnds.End.UNANSWERED)) {
            error(leg.serverFailure ?: "Phone could not connect call audio.")
        }
    }

    fun answer(context: Context, id: String, promise: Promise) {
        scope.launch { answerCall(context, id, promise) }
    }

    suspend fun answerFromApp(context: Context, id: String, choice: PhoneV2AnswerChoice? = null) {
        install(context)
        // The choice is stored on the leg found by system id before the answer is sent.
        if (choice != null) legs.values.firstOrNull { it.id == id }?.answerChoice = choice
        ConversationControls.answerWithOutcome(context, id).requirePerformed()
    }

    fun answerFromSurface(
        context: Context,
        id: String,
        choice: PhoneV2AnswerChoice,
        onAnswered: () -> Unit,
        onFinished: () -> Unit,
    ) {
        runSurfaceCommand(context, id, onFinished) {
            app.phone.nativebridge.answerFromSurface(context, id, choice, onAnswered)
        }
    }

    fun end(context: Context, id: String? = null) {
        // Without an id the current conversation is ended; with none, nothing happens.
        val target = id ?: current()?.get("id") as? String ?: return
        runSurfaceCommand(context, target) { endWithOutcome(context, target) }
    }

    private suspend fun endWithOutcome(context: Context, id: String) {
        install(context)
        try {
            ConversationControls.endWithOutcome(context, id).requirePerformed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A refused end leaves the platform call alone; any other failure reconciles it.
            if (e !is PhoneNativeException || e.code != "refused") {
                platformCleanup.reconcileAfterFailure(id)
            }
            throw e
        }
    }

    suspend fun endForApp(context: Context, callId: String? = null) {
        // A null call id takes the first conversation in the snapshot; a matched conversation
        // already ended does nothing.
        val conversation = conversations().firstOrNull { callId == null || legOf(it)?.callId == callId } ?: return
        if (conversation["status"] == "ended") return
        endWithOutcome(context, conversation["id"] as String)
    }

    suspend fun retrySystemCallEnd(id: String) {
        // Only a platform call still remaining after reconciliation raises an error.
        if (platformCleanup.reconcile(id) == PlatformCallReconcileOutcome.STILL_REMAINING) {
            throw PhoneNativeException("VOICE_NOT_READY", "Android didn't end the call. End it here.")
        }
    }

    fun decline(context: Context, id: String, sendToAssistant: Boolean = false) {
        runSurfaceCommand(context, id) {
            // Sending to the assistant answers its join request, so no "not now" goes back.
            val leg = legs.values.firstOrNull { it.id == id }
            // Without a matching leg, sending to the assistant falls back to a plain decline.
            if (sendToAssistant && leg != null) leg.requestAnswer.declineToAssistant { declineOutcome(context, id) }
            else declineOutcome(context, id).requirePerformed()
        }
    }

    /**
     * Ensures install, then runs the command on the scope, where failures are reported and
     * `onFinished`, by default a no-op, is passed on.
     */
    private fun runSurfaceCommand(
        context: Context,
        id: String,
        onFinished: () -> Unit = {},
        command: suspend () -> Unit,
    ) {
        install(context)
        scope.launch { runCommandReportingFailure(command, context, id, onFinished) }
    }

    fun showCommandError(context: Context, failure: Exception) {
        // Native exceptions supply their own command message; others use their message or a
        // generic retry text.
        val message = if (failure is PhoneNativeException) {
            failure.commandMessage()
        } else {
            failure.message ?: "Couldn't do that. Try again."
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun declineForMissingMicrophone(context: Context, id: String) {
        Toast.makeText(context, "Microphone access was revoked before answer.", Toast.LENGTH_LONG).show()
        decline(context, id)
    }

    fun retireAfterUncertainEnd(context: Context, id: String) {
        install(context)
        scope.launch {
            app.phone.nativebridge.retireAfterUncertainEnd(id)
            PhoneVoiceEvents.changed()
        }
    }

    fun disconnect(context: Context) {
        // `end` only launches its command, so the enrollment is cleared before that end finishes.
        end(context)
        PhoneV2Enrollment.clear(context)
    }

    fun digit(context: Context, digit: String, promise: Promise) {
        val leg = currentLeg()
        try {
            // Readiness is checked synchronously so an unusable keypad rejects at once.
            PhoneKeypad.requireReady(digit, leg != null, getStatus() == "connected")
        } catch (e: Exception) {
            promise.reject("KEYPAD_UNAVAILABLE", e.message, e)
            return
        }
        // Relies on `requireReady` having thrown when no leg exists.
        val active = checkNotNull(leg)
        scope.launch {
            try {
                // Tones go to the leg's system call id.
                engine.tones(active.id, digit)
                promise.resolve(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                promise.reject("KEYPAD_UNAVAILABLE", e.message, e)
            }
        }
    }

    fun state(): Map<String, Any?> {
        // Before install a fixed idle map is returned.
        if (!installed) return mapOf("status" to "idle", "muted" to false, "registered" to false)
        // Falls back to the last conversation, possibly ended, when none is current.
        val conversation = current() ?: conversations().lastOrNull()
        // The system id comes from the conversation, then a platform call still remaining, then
        // the last reported state.
        val systemCallId = conversation?.get("id") as? String
            ?: platformCleanup.remainingId()
            ?: lastState["systemCallId"] as? String
        val leg = conversation?.let(::legOf) ?: legs.values.firstOrNull { it.id == systemCallId }
        // Engine statuses are folded into the app's set; an ended call whose server end failed
        // reads "failed".
        val status = when (conversation?.get("status")) {
            "ringing" -> "incoming"
            "dialing", "connecting" -> "connecting"
            "reconnecting" -> "reconnecting"
            "connected", "held" -> "connected"
            "ended", "ending" -> if (leg?.serverEnd == PhoneV2ServerEnds.End.FAILED) "failed" else "ended"
            else -> when {
                // With no conversation, no system id and no earlier state the status is "idle";
                // once a call has been seen, an empty snapshot reads "ended".
                lastState.isEmpty() && systemCallId == null -> "idle"
                leg?.serverEnd == PhoneV2ServerEnds.End.FAILED -> "failed"
                else -> "ended"
            }
        }
        // Identity fields are refreshed only when something was found, so they survive the
        // conversation leaving the snapshot.
        if (conversation != null || leg != null) {
            lastState = mapOf(
                "systemCallId" to systemCallId,
                "sid" to leg?.callId,
                "mediaGeneration" to leg?.generation,
                "participantIdentity" to leg?.identity,
                "invitationId" to leg?.invitationId,
                "direction" to leg?.direction,
                "peerName" to leg?.name,
                "peerNumber" to leg?.number,
            )
        }
        val failure = (conversation?.get("ended") as? Map<*, *>)?.get("failure") as? Map<*, *>
        // A platform call counts as remaining if the engine's failure says so or the cleanup still
        // tracks this id.
        val remaining = failure?.get("platformCallRemaining") == true || platformCleanup.isRemaining(systemCallId)
        // The right-hand map wins on duplicate keys, so the live systemCallId replaces the
        // remembered one.
        return lastState + mapOf(
            "status" to status,
            "error" to leg?.serverFailure,
            "muted" to (conversation?.get("isMuted") == true),
            "registered" to (PhoneV2Enrollment.binding?.hasCredential == true),
            "audioReady" to (leg != null && leg.connected && status == "connected"),
            "held" to (conversation?.get("status") == "held"),
            "systemCallId" to systemCallId,
            "hasSystemCall" to (remaining || (conversation != null && conversation["status"] != "ended")),
            "teardownError" to if (remaining) "Android didn't end the call. End it here." else null,
            "revision" to PhoneVoiceEvents.emitter.revision.toDouble(),
        )
    }

    /**
     * Non-map values yield null; unlisted endpoint types become "unknown".
     */
    private fun endpoint(value: Any?): Map<String, Any?>? {
        val endpoint = value as? Map<*, *> ?: return null
        return mapOf(
            "id" to endpoint["id"],
            "name" to endpoint["name"],
            "type" to when (endpoint["type"]) {
                "builtInReceiver" -> "earpiece"
                "builtInSpeaker" -> "speaker"
                "headphones" -> "wired"
                "bluetooth" -> "bluetooth"
                else -> "unknown"
            },
        )
    }

    /**
     * "speaker" is true only when the current route maps to the speaker type.
     */
    fun audioState(context: Context): Map<String, Any?> {
        val routes = engine.audioRoutes()
        val current = endpoint(routes["current"])
        return mapOf(
            "audioEndpoints" to ((routes["routes"] as? List<*>)?.mapNotNull(::endpoint) ?: emptyList()),
            "audioEndpoint" to current,
            "speaker" to (current?.get("type") == "speaker"),
        )
    }

    fun mute(muted: Boolean, promise: Promise) {
        // With no current conversation the promise is rejected synchronously.
        val id = current()?.get("id") as? String
            ?: return promise.reject("NO_CALL", "There is no call to mute.", null)
        scope.launch {
            try {
                ConversationControls.setMutedWithOutcome(application, id, muted).requirePerformed()
                promise.resolve(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: PhoneNativeException) {
                promise.reject(e.code, e.message, e)
            } catch (e: Exception) {
                promise.reject("CALL_FAILED", e.message, e)
            }
        }
    }

    fun speaker(context: Context, enabled: Boolean, promise: Promise) {
        val routes = ((engine.audioRoutes()["routes"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { it as? Map<*, *> }
        // Picks the first route whose "is built-in speaker" equals `enabled`; with routes
        // [speaker, earpiece] and enabled false, the earpiece is chosen.
        val id = routes.firstOrNull { (it["type"] == "builtInSpeaker") == enabled }?.get("id") as? String
        if (id == null) {
            promise.reject("CALL_FAILED", "The audio route is unavailable.", null)
            return
        }
        selectEndpoint(context, id, promise)
    }

    fun selectEndpoint(context: Context, id: String, promise: Promise) {
        scope.launch { changeAudioRoute(id, promise) }
    }

    internal fun finished(): Set<String> = FinishedInvitationsTask().run()

    /**
     * A missing file, unreadable JSON or non-string entry all yield an empty list.
     */
    internal fun finishedInvitations(): List<String> = runCatching {
        PhoneNoBackupFile(application, "phone-finished-invitations").read()
            ?.let { bytes -> JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonArray.map { it.asString } }
            ?: emptyList()
    }.getOrDefault(emptyList())

    /**
     * Moves the id to the end without duplicates and keeps the newest 64; for example [a, b, c]
     * with b gives [a, c, b]. Write failures are ignored.
     */
    internal fun rememberInvitation(id: String) {
        val ids = (finishedInvitations().filter { it != id } + id).takeLast(64)
        val array = JsonArray()
        for (value in ids) array.add(value)
        runCatching {
            PhoneNoBackupFile(application, "phone-finished-invitations")
                .write(array.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Mutable per-call state: `serverId` is the map key, while `id` starts as given and is
     * replaced by the system call id once a placement or incoming report arrives.
     */
    internal data class Leg(
        var id: String,
        val serverId: String,
        var callId: String,
        var generation: Long,
        var invitationId: String?,
        val resourceSubject: String?,
        val name: String,
        val number: String,
        var control: PhoneDeviceEnrollmentStore.Record,
        var identity: String? = null,
        var answerNanos: Long? = null,
        var connected: Boolean = false,
        var placementOnly: Boolean = false,
        var serverAnswered: Boolean = false,
        val direction: String = "incoming",
        var pending: Boolean = true,
        var serverFirst: Boolean = true,
        var answerChoice: PhoneV2AnswerChoice = PhoneV2AnswerChoice.JOIN,
        val requestAnswer: PhoneV2RequestAnswer = PhoneV2RequestAnswer(),
        val origin: Origin = Origin.PUSH,
        var serverEnd: PhoneV2ServerEnds.End? = null,
        var serverFailure: String? = null,
        val serverWatch: PhoneV2ServerEnds.Watch = PhoneV2ServerEnds.Watch(),
    ) {
        /**
         * Identity fields sent with native control requests such as decline and detached requests.
         */
        fun fields(): Map<String, Any?> = mapOf(
            "callId" to callId,
            "generation" to generation,
            "invitationId" to invitationId,
            "resourceSubject" to resourceSubject,
            "participantIdentity" to identity,
        )
    }
    internal enum class Origin { PUSH, START }
}
