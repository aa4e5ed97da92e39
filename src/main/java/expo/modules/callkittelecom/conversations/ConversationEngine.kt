/*
 * Keeps one engine per process that turns incoming reports and outgoing starts into Call records,
 * admits them into the platform Telecom service through CallsManager, and drives answer, hold,
 * mute, video, tones and end on them. Mutable state lives in calls, pendingTerminals, removals and
 * retiredUpdates, and every change is followed by publish(). publish() rebuilds the public
 * snapshot, emits "conversationsChanged" and then flushes terminal calls. A flushed call is hidden
 * and released, or kept in ending state while its platform disconnect is still pending. Native
 * actions go through receipts stored per action: the latest receipt decides, applies its effect
 * and is released in a finally block. Ending goes through finish() or end(), then terminal(), then
 * startCoreRemoval(), which disconnects the platform call and tracks its removal in removals until
 * it is confirmed.
 */
package expo.modules.callkittelecom.conversations

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telecom.DisconnectCause
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallException
import androidx.core.telecom.CallsManager
import java.time.Instant
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Process-wide owner of the native conversations: keeps the live and retired calls,
 * publishes the public snapshot and settles terminal calls once they may be released.
 */
@Suppress("TooManyFunctions", "LargeClass")
class ConversationEngine(val context: Context) {
  companion object {
    @SuppressLint("StaticFieldLeak")
    @Volatile private var instance: ConversationEngine? = null
    /**
     * Double-checked locking: the volatile read skips the lock once an engine exists, and the
     * second check inside synchronized keeps two racing callers from building two engines. Only
     * the application context is stored, so the process-wide instance never keeps the caller's
     * shorter-lived Context.
     */
    fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
      instance ?: ConversationEngine(context.applicationContext).also { instance = it }
    }
    /**
     * True while [receipt] is still the call's receipt for [action]; a hold or mute receipt also
     * needs its control revision to be the latest.
     */
    internal fun nativeLatest(action: NativePerformedAction, receipt: NativeActionReceipt, current: Call): Boolean =
      current.receipts[action] === receipt && when (action) {
        is NativePerformedAction.Hold -> receipt.controlRevision == current.holdRevision
        is NativePerformedAction.Mute -> receipt.controlRevision == current.muteRevision
        else -> true
      }

    /**
     * No replay: an event emitted while nobody collects is not kept. The 64 extra slots let
     * tryEmit succeed without suspending until a collector falls 64 events behind. After that,
     * tryEmit returns false and the event is not delivered.
     */
    private val upstream = MutableSharedFlow<NativeUpstreamEvent>(extraBufferCapacity = 64)

    /** The events of the system calls that [get] keeps, as they happen. */
    @Suppress("UNUSED_PARAMETER")
    fun upstreamEvents(context: Context): Flow<NativeUpstreamEvent> = upstream.asSharedFlow()

    /**
     * Non-suspending, so it can be called from callbacks and plain functions; the boolean result
     * of tryEmit is ignored.
     */
    internal fun upstream(event: NativeUpstreamEvent) {
      upstream.tryEmit(event)
    }

    /** A timing point becomes a media signal of its call. */
    fun timing(timing: NativeMediaTiming) =
      NativeMediaSignals.emit(timing.callId, timing.stage, observedAtNanos = timing.elapsedRealtimeNanos)

    /**
     * Lets code that holds an engine reach the private mediaDisconnected; the companion can call
     * it because both belong to the same class.
     */
    internal fun prepareMediaDisconnected(engine: ConversationEngine, id: String, call: Call, disconnection: NativeMediaDisconnection) =
      engine.mediaDisconnected(id, call, disconnection)

    /**
     * Maps an audio lifecycle event to its wire name, adds media stage signals for activation and
     * for a missed activation, and always forwards one conversationEvent.
     */
    internal fun audioEvent(engine: ConversationEngine, call: Call, conversationId: String, event: NativeAudioEvent) {
      val payloadName = when (event) {
        NativeAudioEvent.ACTIVATED -> "audioActivated"
        NativeAudioEvent.DEACTIVATED -> "audioDeactivated"
        NativeAudioEvent.ACTIVATION_MISSING -> "audioActivationMissing"
      }
      if (event == NativeAudioEvent.ACTIVATED) {
        engine.signal(call, NativeMediaStage.AUDIO_MODE_READY)
        // Measurements are a Map<String, Long>, so flags travel as 1L or 0L; audioMode is the
        // AudioManager mode read at this moment.
        engine.signal(
          call,
          NativeMediaStage.AUDIO_AUTHORIZED,
          mapOf(
            "audioMode" to engine.audio.mode.toLong(),
            "coreActive" to (if (call.active) 1L else 0L),
            "endpointObserved" to (if (call.endpoint != null) 1L else 0L),
          ),
        )
      }
      // A missed activation is recorded with the same audio mode and endpoint facts, so a trace
      // shows what was in place when the wait expired.
      if (event == NativeAudioEvent.ACTIVATION_MISSING) {
        engine.signal(
          call,
          NativeMediaStage.AUDIO_WAIT_EXPIRED,
          mapOf(
            "audioMode" to engine.audio.mode.toLong(),
            "hasEndpoint" to (if (call.endpoint != null) 1L else 0L),
            "active" to (if (call.active) 1L else 0L),
          ),
        )
      }
      // Every event, including the two handled above, reaches JS as a conversationEvent carrying
      // only the conversation id.
      engine.emit(
        "conversationEvent",
        mapOf(
          "type" to payloadName,
          "payload" to mapOf("conversationId" to conversationId),
        ),
      )
    }
  }
  /**
   * Compared by reference in setHandlerAttached and settleAction, so only the module last passed
   * to bind() can attach the handler or settle placement actions.
   */
  var bridgeOwner: Any? = null
    private set
  /**
   * Optional; observeControl returns early while this is null.
   */
  internal var controlObserver: NativeControlObserver? = null
  /**
   * Re-entrancy guard: the publish() calls inside flushTerminals would otherwise start a nested
   * flush of the same pendingTerminals.
   */
  private var flushingTerminals = false
  /**
   * The running recheck loop; a new request while it is active only sets policyDirty.
   */
  private var policyCheck: Job? = null
  /**
   * Set by every recheck request and cleared at the start of each pass, so a request during a pass
   * causes one more pass.
   */
  private var policyDirty = false
  /**
   * Revision of the snapshot last emitted; publish() emits only when the snapshot revision differs
   * from it.
   */
  private var publishedRevision = 0L
  /**
   * True while publish() is emitting, so a nested publish() only rebuilds the snapshot and leaves
   * emitting to the outer loop.
   */
  private var publishing = false
  private var pushToken: String? = null
  /**
   * Snapshot revision; it grows only when the published conversation list changes by value.
   */
  private var revision = 0L
  /**
   * Revision of the audio route snapshot, raised in refreshRoutes only when routes or the current
   * route change.
   */
  private var routeRevision = 0L
  /**
   * Raised once per real push token change in updatePushToken.
   */
  private var tokenRevision = 0L
  /**
   * SupervisorJob keeps one failing child from cancelling the others. Main.immediate runs a
   * launched block inline up to its first suspension when already on the main thread. The lazy
   * starts below depend on this.
   */
  val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * A no-op until bind() installs a sender, so events emitted before binding are lost.
   */
  var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }
  private val telecomRegistration = ConversationTelecomRegistration()
  /**
   * Registers with Telecom once, when the engine is built, with baseline and video-calling
   * capabilities.
   */
  private val telecom = CallsManager(context).also {
    it.registerAppWithTelecom(
      CallsManager.CAPABILITY_BASELINE or
        CallsManager.CAPABILITY_SUPPORTS_VIDEO_CALLING,
      telecomRegistration.backwardsCompatSdkLevel
    )
  }
  /**
   * Default admission adapter over CallsManager.addCall. The block runs with the CallControlScope
   * as receiver and hands it to admitted. admit() treats the return of add as the end of the
   * platform call, so its finally block marks the call terminal. It is a var so another admission
   * can be substituted.
   */
  internal var coreAdmission: CoreCallAdmission = object : CoreCallAdmission {
    override suspend fun add(
      attributes: CallAttributesCompat,
      callbacks: CoreCallCallbacks,
      admitted: (CallControlScope) -> Unit
    ) = telecom.addCall(
      attributes,
      callbacks.answer,
      callbacks.disconnect,
      callbacks.activate,
      callbacks.deactivate
    ) { admitted(this) }
  }
  /**
   * Read by preferredStartingEndpoint when a call is admitted, and counted in the
   * ROUTE_PREFERENCE_REQUESTED signal.
   */
  internal var startingEndpoints: List<CallEndpointCompat> = emptyList()

  init {
    // Track the starting endpoints offered by Telecom; cleared once collection stops.
    jobs.launch {
      try {
        // Collection lasts for the engine's lifetime; the collector is given this engine.
        telecom.getAvailableStartingCallEndpoints().collect(StartingEndpointsCollector(this@ConversationEngine))
      } catch (e: CancellationException) {
        // Cancellation is rethrown so scope cancellation still propagates. Any other failure is
        // swallowed, and the finally block leaves no starting endpoints.
        throw e
      } catch (e: Exception) {
      } finally {
        startingEndpoints = emptyList()
      }
    }
  }

  /**
   * The application's manifest meta-data; null when it has none, so every setting read from it
   * below falls back to a default.
   */
  internal val metadata: Bundle? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
  /**
   * Default media policy handed to each NativeMediaController that prepareMedia builds.
   */
  internal var policy = JSONObject(mapOf("media" to "livekit", "credentials" to "fromPush", "prewarm" to true))
  /**
   * Adapter name from the manifest, or "webrtc" when the key or the bundle is absent.
   */
  val mediaAdapter: String = metadata?.getString("VoIPConversationsMediaAdapter") ?: "webrtc"
  /**
   * Per-id reservations with a direction; isCurrent(reservation) tells whether a Call still owns
   * its id.
   */
  private val identities = NativeIdentityReservations()
  /**
   * Native media selection from the manifest. create() compares it with LIVEKIT to set
   * mediaConnectionReady for each new call.
   */
  internal var nativeMedia: AndroidNativeMedia = AndroidNativeMedia.from(metadata?.getString("ExpoCallKitTelecomAndroidNativeMedia"))
  /**
   * Live calls by conversation id. Insertion order matters: firstOrNull(::canUseAudio) picks the
   * earliest added call that may use audio.
   */
  internal val calls = LinkedHashMap<String, Call>()
  /**
   * Ids of ended calls, so setVideo can answer "invalid_arguments" for them instead of
   * "unknown_conversation". Capped in terminal(), and cleared for an id reused by create().
   */
  private val endedVideoIds = LinkedHashSet<String>()
  /**
   * Calls whose platform disconnect has started and whose removal is not yet confirmed. A removed
   * call may stay here after leaving calls; reconcilePlatformCall and completeLateRemoval look it
   * up here.
   */
  internal val removals = LinkedHashSet<Call>()
  /**
   * Calls whose admission coroutine is still running; create() marks a matching entry when its id
   * is reused.
   */
  private val admissions = LinkedHashSet<Call>()
  /**
   * Calls already gone from calls whose ended record changed after removal. Each appears in one
   * published snapshot, and flushTerminals then clears it.
   */
  internal val retiredUpdates = LinkedHashMap<String, Call>()
  /**
   * Finished incoming outcomes under "event:<eventId>" and "call:<serverCallId>", stamped with
   * elapsedRealtime. incoming() prunes them after 300000 ms, which is five minutes.
   */
  private val recent: MutableMap<String, Pair<Long, Map<String, Any?>>> = mutableMapOf()
  /**
   * In-flight incoming reports under the same two keys, so a duplicate report awaits the first
   * one's result instead of adding a second call.
   */
  private val incomingTasks: MutableMap<String, CompletableDeferred<Map<String, Any?>>> = mutableMapOf()
  /**
   * Intake of remote end notices. Each incoming call reserves an entry whose intent is set when an
   * end arrives for it.
   */
  private val endedIntake = NativeEndedIntake()
  /**
   * Calls marked terminal by terminal(), waiting for flushTerminals to hide and release them.
   */
  internal val pendingTerminals = LinkedHashMap<String, Call>()
  private val incomingPolicy = IncomingPolicy(context)

  /**
   * The listened actions are system broadcasts, which a not-exported receiver still gets; each one
   * triggers a full recheck of ringing calls.
   */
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

  /**
   * Manifest seconds, default 45, raised to at least 1 and converted to milliseconds. For example,
   * 0 gives 1000 ms and 45 gives 45000 ms.
   */
  internal var incomingTimeoutMillis =
    (metadata?.getInt("ExpoCallKitTelecomIncomingCallTimeout", 45) ?: 45).coerceAtLeast(1) * 1000L
  /**
   * Ring deadline helper; a var so it can be replaced.
   */
  internal var incomingRingDeadline = IncomingRingDeadline()
  /**
   * Read by create() for each new call's CoreCallDisconnect, so a change affects only calls
   * created afterwards.
   */
  internal var platformRemovalDeadlineMillis = PLATFORM_REMOVAL_DEADLINE_MILLIS
  // Injectable so a driver can pin the late-removal window to finite wall time.
  internal var platformRemovalNowMillis: () -> Long = { SystemClock.elapsedRealtime() }
  /**
   * Backoff in milliseconds for a given attempt count; replaceable like the clock above.
   */
  internal var lateRemovalBackoffMillis: (Int) -> Long = LateRemovalBackoffMillis
  /**
   * Hold support comes from the manifest, default true. create() copies this value per call with
   * media and video facts filled in.
   */
  internal var capabilities =
    ConversationCapabilities(metadata?.getBoolean("ExpoCallKitTelecomSupportsHold", true) ?: true)
  /**
   * Milliseconds that joined() waits for connectedAt after an answer. The manifest default of 30
   * gives 30000 ms, and the floor is 1000 ms.
   */
  internal var answerTimeoutMillis =
    (metadata?.getInt("ExpoCallKitTelecomFulfillAnswerCallTimeout", 30) ?: 30).coerceAtLeast(1) * 1000L
  /**
   * Volatile and always replaced as a whole map, so a reader on another thread sees either the old
   * or the new snapshot.
   */
  @Volatile
  var snapshot: Map<String, Any?> = mapOf("revision" to 0L, "conversations" to emptyList<Map<String, Any?>>())
    private set
  /**
   * Last audio route snapshot, returned by audioRoutes() and replaced only in refreshRoutes.
   */
  private var routes: Map<String, Any?> = mapOf("revision" to routeRevision, "routes" to emptyList<Map<String, Any>>(), "current" to null)
  /**
   * The emit lambda reads the emit field on every call, so events still reach the current sender
   * after bind() swaps it.
   */
  internal val actions = StartPlacementCoordinator(
    { name, body -> emit(name, body) }, ::actionsCallback
  ).also {
    // Set only when the manifest value is exactly "accept"; any other or missing value leaves it
    // false.
    it.acceptUnhandled = metadata?.getString("ExpoCallKitTelecomUnhandledAction") == "accept"
  }
  internal val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Proximity state fed by refreshProximity with whether a call may use audio and its endpoint
   * type.
   */
  private var proximity = ConversationProximity(proximityWakeLock(context))

  /**
   * A coroutine context element that commandOutcome installs around a command. native() finds it
   * through coroutineContext and records a refusal there even when the refusal is not thrown.
   */
  private class CommandOutcomeCapture : AbstractCoroutineContextElement(Key) {
    // Holds the last refusal recorded by native() inside the command.
    var rejection: ConversationFailure? = null

    companion object Key : CoroutineContext.Key<CommandOutcomeCapture>
  }

  /**
   * Resets the placement coordinator's bridge state before switching owner and sender; everything
   * emitted afterwards goes to the new sender.
   */
  fun bind(owner: Any?, sender: (String, Map<String, Any?>) -> Unit) {
    actions.resetBridge()
    bridgeOwner = owner
    emit = sender
  }
  /** The pending placement actions show in the snapshot, so a change republishes it. */
  private fun actionsCallback() = publish()
  /** Only the module that owns the bridge speaks for the JS handler. */
  fun setHandlerAttached(owner: Any, attached: Boolean, epoch: Int) {
    // A module that no longer owns the bridge is ignored silently.
    if (bridgeOwner === owner) actions.attach(attached, epoch.toLong())
  }
  /**
   * Same ownership rule as setHandlerAttached: only the bound owner settles a placement action.
   */
  fun settleAction(owner: Any, id: String, epoch: Int, success: Boolean) {
    if (bridgeOwner === owner) actions.settle(id, epoch.toLong(), success)
  }
  /**
   * "token" is null when no token is known; otherwise it is typed as "fcm".
   */
  fun pushTokenSnapshot(): Map<String, Any?> =
    mapOf("revision" to tokenRevision, "token" to pushToken?.let { mapOf("type" to "fcm", "value" to it) })
  fun updatePushToken(value: String?) {
    // Setting the same value again emits nothing. For example, null to "abc" raises the revision
    // from 0 to 1, and "abc" again leaves it at 1.
    if (pushToken == value) return
    pushToken = value
    tokenRevision += 1
    emit("pushTokenUpdated", pushTokenSnapshot())
  }
  /**
   * An unparseable payload returns false without touching any call.
   */
  fun receiveCallEnded(payload: Map<String, Any?>): Boolean =
    NativeCallEnded.typed(payload)?.let(::receiveEnded) ?: false
  fun remoteEnd(payload: Map<String, Any?>) = remoteEnd(payload) {}
  /**
   * A wire payload that does not parse is ignored, and onConsumed is never called.
   */
  internal fun remoteEnd(payload: Map<String, Any?>, onConsumed: () -> Unit) { NativeCallEnded.wire(payload)?.let { receiveEnded(it, onConsumed) } }
  private fun receiveEnded(payload: NativeCallEnded): Boolean = receiveEnded(payload) {}
  /**
   * Returns true whenever the intake accepted the notice, even when no live call owns the entry
   * yet. The intake keeps it for incoming() to find.
   */
  private fun receiveEnded(payload: NativeCallEnded, onConsumed: () -> Unit): Boolean {
    val ended = endedIntake.accept(payload, onConsumed) ?: return false
    // Acts only when the call still owns this exact intake entry and has not ended.
    calls[ended.id]?.takeIf { it.incoming === ended && !it.terminal }?.let {
      // A local end is already in progress: drop this entry's intent and
      // finish the pending local end instead.
      if (it.localEndPending && !it.nonActionEnd) {
        ended.intent = null
        // Guarded by endJob, so repeated notices start one completion. The job is assigned before
        // it starts, because on Main.immediate the body may run inline.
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
      // Refuses the pending permission, so a join awaiting it fails as filtered. The ring timer,
      // provided-media work, media and any pending placement action are then stopped before the
      // remote end is drained.
      it.permitted.complete(false)
      it.timeout?.cancel()
      it.providedMediaJob?.cancel()
      it.media?.close("ended")
      actions.cancel(ended.id)
      drainEnded(it)
    }
    // True here also covers a notice whose call was already terminal or replaced.
    return true
  }
  private fun drainEnded(current: Call) {
    // Returns early when a drain is already running, the call has ended, or the intent was cleared
    // by a local end.
    if (current.endJob != null || current.terminal || current.incoming?.intent == null) return
    val id = current.state["id"] as String
    // Lazy start for the same reason: endJob must be set before drainEndedWork can
    // run inline on Main.immediate.
    jobs.launch(start = CoroutineStart.LAZY) {
      drainEndedWork(current, this@ConversationEngine, id)
    }.also { job ->
      current.endJob = job
      job.start()
    }
  }
  /**
   * Prewarming is allowed only for a call that is neither ended nor ending, whose ring has not
   * expired and for which no remote end has arrived.
   */
  internal fun canWarmIncoming(id: String): Boolean {
    val call = calls[id] ?: return false
    return !call.terminal && !call.ending && !call.ringExpired && call.incoming?.intent == null
  }
  fun audioRoutes(): Map<String, Any?> = routes

  /**
   * endReason is internal and null values are dropped; a pending placement action from the
   * coordinator is added under "pending".
   */
  private fun publicState(id: String, call: Call): Map<String, Any?> =
    buildMap {
      putAll(call.state.filterKeys { it != "endReason" }.filterValues { it != null })
      actions.pending(id)?.let { put("pending", it) }
    }

  /**
   * Publication order: proximity first, then the snapshot is rebuilt, then the snapshot is
   * emitted, then terminal calls are flushed.
   */
  internal fun publish() {
    refreshProximity()
    // A retired update shows only while its id is not reused by an entry in calls. Incoming calls
    // stay out until incoming() makes them visible.
    val published =
      retiredUpdates.filterKeys { !calls.containsKey(it) } + calls.filterValues { it.visible }
    // Sorting by id gives a stable order, so the value comparison below changes the revision only
    // on real changes.
    val list =
      published.map { (id, call) -> publicState(id, call) }.sortedBy { it["id"] as String }
    // Comparison is by value. Rebuilding an identical list leaves the revision and the foreground
    // service untouched.
    if (snapshot["conversations"] != list) {
      snapshot = mapOf("revision" to ++revision, "conversations" to list)
      // The service is refreshed with every conversation that has not ended.
      ConversationService.refresh(context, list.filter { it["status"] != "ended" })
    }
    // A nested call made while emitting only updates snapshot. The outer loop below notices the
    // newer revision and emits it.
    if (publishing) {
      return
    }
    publishing = true
    try {
      // Example: revision 4 is emitted, and during that emit a nested publish builds revision 5.
      // The loop then sees 4 differs from 5 and emits 5. It stops once the emitted revision is the
      // latest.
      var current = snapshot
      if (publishedRevision != (current["revision"] as Number).toLong()) {
        // Re-emit until no nested publish has produced a newer revision.
        while (true) {
          publishedRevision = (current["revision"] as Number).toLong()
          emit("conversationsChanged", current)
          if (current["revision"] == snapshot["revision"]) {
            break
          }
          current = snapshot
        }
      }
    } finally {
      publishing = false
    }
    flushTerminals()
  }

  /**
   * Returns early while publish() is emitting, because publish() calls it again when done.
   */
  private fun flushTerminals() {
    if (publishing || flushingTerminals) {
      return
    }
    flushingTerminals = true
    try {
      // Works in batches: each pass takes every call not held by an in-flight end receipt, then
      // publishes. It stops when the rest are all held or none remain.
      while (pendingTerminals.isNotEmpty()) {
        // holdingTerminal is set by terminal(current = false) while an End receipt is still
        // performing; that receipt clears the flag and publishes later.
        val ready = pendingTerminals.filterValues { !it.holdingTerminal }
        if (ready.isEmpty()) {
          break
        }
        for ((id, current) in ready) {
          pendingTerminals.remove(id)
          val terminalIntent = current.terminalIntent
          // The answeredElsewhere event goes only to calls that were admitted and whose ended
          // record carries that reason.
          if (current.state["ended"] is Map<*, *> &&
            (current.state["ended"] as Map<*, *>)["reason"] == "answeredElsewhere" &&
            current.admitted
          ) {
            // The intent's emitted flag keeps the event to one delivery even if the call is
            // flushed again.
            if (terminalIntent?.payload?.reason == "answeredElsewhere" && !terminalIntent.emitted) {
              terminalIntent.emitted = true
              emit(
                "conversationEvent",
                mapOf(
                  "type" to "answeredElsewhere",
                  "payload" to mapOf(
                    "conversationId" to id,
                    "serverCallId" to terminalIntent.payload.serverCallId,
                    "eventId" to terminalIntent.payload.eventId,
                  ),
                ),
              )
            }
          }
          // A call whose id was reused meanwhile is only taken out of pendingTerminals; the new
          // entry is left alone.
          if (calls[id] === current) {
            // Completes the wait of an ending command in commandOutcome with the final state.
            current.logicalEnd.complete(performedCommand(id, current.state))
            current.visible = false
            // While the platform disconnect is still pending, the call stays in calls and the
            // service shows it as ending. releaseTerminal runs once removal is settled.
            if (current.disconnect.pending) {
              ConversationService.ending(context, id)
            } else {
              releaseTerminal(id, current)
            }
            refreshRoutes()
          }
        }
        publish()
      }
      // Retired updates are cleared before the second publish, so each one appears in exactly one
      // emitted snapshot.
      if (retiredUpdates.isNotEmpty()) {
        retiredUpdates.clear()
        publish()
      }
    } finally {
      flushingTerminals = false
    }
  }

  /**
   * Releases only the same, terminal, unheld Call: it frees the id reservation and intake entry,
   * drops the service entry and refreshes routes.
   */
  internal fun releaseTerminal(id: String, current: Call) {
    if (calls[id] === current && current.terminal && !current.holdingTerminal) {
      calls.remove(id)
      identities.release(current.reservation)
      current.incoming?.let { endedIntake.removed(it) }
      ConversationService.remove(context, id)
      refreshRoutes()
    }
  }

  /**
   * Incoming calls carry the server call id in their payload; outgoing calls have no payload and
   * fall back to the reserved id.
   */
  private fun serverCallId(current: Call): String =
    ((current.state["payload"] as? Map<*, *>)?.get("serverCallId") as? String)
      ?: current.reservation.id

  internal fun signal(
    current: Call,
    stage: NativeMediaStage,
    measurements: Map<String, Long> = emptyMap(),
    reason: String? = null,
  ) {
    // Signals are keyed by server call id, not conversation id.
    NativeMediaSignals.emit(serverCallId(current), stage, measurements, reason = reason)
  }

  /**
   * Throws IllegalStateException("unknown_conversation") for any id not in calls, including ids
   * already released.
   */
  private fun call(id: String): Call = calls[id] ?: error("unknown_conversation")

  /**
   * Null for an unknown id or when isVideo is not a Boolean.
   */
  internal fun mediaPermissionVideo(id: String): Boolean? =
    calls[id]?.state?.get("isVideo") as? Boolean

  /**
   * Runs [command] for a known conversation and maps its result: a captured rejection or a
   * thrown exception becomes the rejection outcome; an ending command waits for the call's
   * logical end.
   */
  internal suspend fun commandOutcome(
    id: String,
    ending: Boolean = false,
    command: suspend () -> Unit,
  ): ConversationCommandOutcome =
    try {
      val call = call(id)
      // Installed with withContext, so native() calls made inside command see it through
      // coroutineContext.
      val capture = CommandOutcomeCapture()
      withContext(capture) { command() }
      // A recorded refusal ends the command only when it maps to an outcome; otherwise the normal
      // result follows.
      capture.rejection?.let { rejection ->
        CommandRejection.from(rejection).outcome?.let { return it }
      }
      // A non-ending command reports the state right away. An ending command waits for logicalEnd,
      // which flushTerminals completes once the call is flushed.
      if (!ending) {
        performedCommand(id, call.state)
      } else {
        call.logicalEnd.await()
      }
    } catch (e: Exception) {
      // Covers an unknown id as well as failures thrown by the command.
      CommandRejection.from(e).outcome
    }

  /**
   * Every notification action except ANSWER is treated as ending, so it waits for the call's
   * logical end.
   */
  internal suspend fun notificationCommand(id: String, action: SystemCommandAction) =
    systemCommand(
      id,
      action,
      SystemCommandSource.NOTIFICATION,
      action != SystemCommandAction.ANSWER,
    ) {
      notificationCommand(action, this, id)
    }

  /**
   * The command runs in its own async on jobs, and its outcome is observed through
   * ConversationControls. The outer async also runs on jobs, so a cancelled caller does not cancel
   * the work. Cancelling the await leaves the Deferred running.
   */
  private suspend fun systemCommand(
    id: String,
    action: SystemCommandAction,
    source: SystemCommandSource,
    ending: Boolean = false,
    propagateFailure: Boolean = false,
    command: suspend () -> Unit,
  ) = jobs.async {
    val failure = Ref.ObjectRef<Exception>()
    // failure is shared with systemCommandAccepted. Whatever it holds once the outcome is observed
    // is what propagateFailure rethrows.
    val job = jobs.async {
      systemCommandAccepted(id, ending, command, failure)
    }
    val outcome = ConversationControls.systemCommandOutcomes.observe(id, action, source, job)
    // Only coreCommand sets this. A platform command's failure then reaches the platform's caller
    // instead of being folded into the outcome.
    if (propagateFailure) {
      failure.element?.let { throw it }
    }
    outcome
  }.await()

  internal suspend fun coreCommand(
    id: String,
    action: NativePerformedAction,
    command: suspend () -> Unit,
  ) {
    // Runs the command directly, without the system command wrapper, when a current receipt exists
    // or the state already matches. Example: hold(true) on a "held" call with no Hold receipt
    // pending.
    val current = call(id)
    // The state already matches and no receipt of this kind is pending, so the command runs directly.
    val alreadyReflected = when (action) {
      // Any status other than "ringing" counts as already answered.
      NativePerformedAction.Answer -> current.state["status"] != "ringing"
      is NativePerformedAction.Hold -> {
        (current.state["status"] == "held") == action.held && current.receipts.keys.none { it is NativePerformedAction.Hold }
      }
      is NativePerformedAction.Mute -> {
        current.state["isMuted"] == action.muted && current.receipts.keys.none { it is NativePerformedAction.Mute }
      }
      else -> false
    }
    if (reusableReceipt(current, action) != null || alreadyReflected) {
      return command()
    }
    // Maps the native action to the system command it is observed as.
    val systemAction = when {
      action == NativePerformedAction.Answer -> SystemCommandAction.ANSWER
      // An end while still ringing counts as a decline.
      action == NativePerformedAction.End -> if (current.state["status"] == "ringing") {
        SystemCommandAction.DECLINE
      } else {
        SystemCommandAction.END
      }
      action is NativePerformedAction.Hold -> SystemCommandAction.HOLD
      action is NativePerformedAction.Mute -> SystemCommandAction.MUTE
      else -> error("unsupported")
    }
    // Marked ending for End, so the wrapper waits for the call's logical end.
    systemCommand(
      id,
      systemAction,
      SystemCommandSource.TELECOM,
      ending = action == NativePerformedAction.End,
      propagateFailure = true,
    ) { command() }
  }

  /**
   * Live means the entry is still this Call, still owns its reservation, has not ended, is not
   * ending and has no pending local or remote end.
   */
  internal fun live(current: Call) = calls[current.state["id"] as String] === current &&
    identities.isCurrent(current.reservation) &&
    !current.terminal &&
    !current.ending &&
    !current.localEndPending &&
    current.incoming?.intent == null

  internal fun requireLive(current: Call) {
    if (!live(current)) {
      error("unknown_conversation")
    }
  }

  /**
   * Rejects calls not yet admitted with "invalid_arguments". The await fails with the admission's
   * error, or with "unknown_conversation" once terminal() has run.
   */
  internal suspend fun control(id: String): CallControlScope {
    val current = call(id)
    if (!current.admitted) {
      error("invalid_arguments")
    }
    val scope = current.ready.await()
    // Checked again after the await, because the call may have ended while waiting.
    requireLive(current)
    return scope
  }

  /**
   * Turns a platform error result into ConversationFailure("conversation", errorCode); success
   * passes through.
   */
  internal fun checked(result: CallControlResult) {
    if (result is CallControlResult.Error) {
      throw ConversationFailure("conversation", result.errorCode)
    }
  }

  // Reports an incoming call: validates the request, reuses a recent or pending outcome,
  // creates the call, applies the incoming filters and records the outcome.
  suspend fun incoming(input: Map<String, Any?>): Map<String, Any?> {
    // Every malformed field returns a "failed" map with "invalid_arguments" instead of throwing.
    val eventId = input["eventId"] as? String ?: return failure("invalid_arguments")
    val id = input["serverCallId"] as? String ?: return failure("invalid_arguments")
    val caller = (input["caller"] as? Map<String, Any?>)?.let(NativeCaller.Companion::parse)
      ?: return failure("invalid_arguments")
    if (!NativeCallEnded.validIdentifier(eventId) || !NativeCallEnded.validIdentifier(id))
      return failure("invalid_arguments")
    // The caller entry is replaced by its parsed form, so later filters and media see the same
    // shape.
    val payload = input + mapOf("caller" to caller.asPayload())
    val now = SystemClock.elapsedRealtime()
    // Drops outcomes older than 300000 ms before any lookup.
    recent.entries.removeAll { now - it.value.first > 300_000 }
    // An id held by an outgoing call cannot be reported as incoming.
    calls[id]?.reservation?.direction?.let { if (it == NativeCallDirection.OUTGOING) return failure("invalid_arguments") }
    // Finished outcomes are checked first by event id, then by call id. In-flight reports under
    // either key are awaited, so duplicates share one result.
    recent["event:$eventId"]?.let { return it.second }
    recent["call:$id"]?.let { return it.second }
    incomingTasks["event:$eventId"]?.let { return it.await() }
    incomingTasks["call:$id"]?.let { return it.await() }
    // A call with this id exists but has no recorded outcome. The report waits for its admission
    // and throws if it is not admitted or no longer live.
    if (calls.containsKey(id)) {
      control(id)
      return mapOf("status" to "reported", "id" to id)
    }
    // The same task is registered under both keys, so a duplicate by event id or by call id finds
    // it.
    val task = CompletableDeferred<Map<String, Any?>>()
    incomingTasks["event:$eventId"] = task
    incomingTasks["call:$id"] = task
    // The reservation and the intake entry are taken before add(), so a remote end arriving during
    // admission is captured.
    val reservation = identities.reserve(id, NativeCallDirection.INCOMING)
    val incoming = endedIntake.reserve(id, id)
    var result = try {
      // Suspends through admission for up to 6000 ms, see admit().
      val call = add(
        id,
        caller.asParticipant(),
        payload["hasVideo"] == true,
        payload,
        caller.coreAddress(),
        incoming,
        reservation,
      )
      // The custom filter is skipped once an ended intent has arrived; the system filter still runs.
      val custom = if (incoming.intent == null) incomingPolicy.custom(payload) else null
      val filter = custom ?: incomingPolicy.system(payload)
      // Four cases: an end arrived during admission and is drained; the ring already expired while
      // the call was admitted; the call was replaced or ended; or the normal path runs.
      if (incoming.intent != null) {
        call.permitted.complete(false)
        drainEnded(call)
        mapOf("status" to "reported", "id" to id)
      } else if (call.admitted && call.ringExpired) {
        call.permitted.complete(false)
        mapOf("status" to "reported", "id" to id)
      } else if (calls[id] !== call || call.terminal) {
        failure("conversation")
      } else {
        // Permitted only when neither filter matched; a join waiting on permitted resumes here.
        call.permitted.complete(filter == null)
        // The service is told about the call only when the custom filter did not act.
        if (custom == null) {
          if (filter == null) {
            ConversationService.show(context, id, publicState(id, call))
          } else {
            ConversationService.recordFiltered(context, publicState(id, call))
          }
        }
        // A filtered call that is still ringing is ended and reported as "filtered". A filtered
        // call no longer ringing takes the visible path below.
        if (filter != null && call.state["status"] == "ringing") {
          closeFiltered(id, filter.reason)
          filtered(filter)
        } else {
          // Incoming calls become visible only here, after the filters.
          call.visible = true
          publish()
          // Media is prepared with prewarm only while this call still owns the id and no end has
          // arrived.
          if (calls[id] === call && incoming.intent == null) prepareMedia(id, payload)
          mapOf("status" to "reported", "id" to id)
        }
      }
    } catch (error: CallException) {
      // Telecom refusing the call at this time is reported as capacity, not failure, and is not
      // cached below.
      if (error.code == CallException.ERROR_CALL_NOT_PERMITTED_AT_PRESENT_TIME) mapOf("status" to "atCapacity")
      else failure("conversation", error.code.toString())
    } catch (error: Exception) {
      // Cleanup runs even if the caller was cancelled, and only when the failed attempt still owns
      // the id.
      withContext(NonCancellable) {
        if (calls[id]?.reservation === reservation) runCatching { finish(id, "failed") }
      }
      failure("conversation")
    }
    // A reservation not kept by a call would otherwise stay held forever.
    if (calls[id]?.reservation !== reservation) identities.release(reservation)
    endedIntake.settled(incoming)
    // The intake entry is dropped unless a live call still owns it.
    if (calls[id]?.incoming !== incoming) endedIntake.removed(incoming)
    // Only "reported" and "filtered" outcomes are cached. A "failed" or "atCapacity" result lets a
    // later report try again.
    if (result["status"] == "reported" || result["status"] == "filtered") {
      recent["event:$eventId"] = now to result
      recent["call:$id"] = now to result
    }
    // The task is completed before its keys are removed, so every awaiting duplicate gets this
    // result.
    task.complete(result)
    incomingTasks.remove("event:$eventId")
    incomingTasks.remove("call:$id")
    deliverIncomingOutcome(payload, result)
    return result
  }

  /**
   * nativeReason is left out when null.
   */
  private fun filtered(filter: NativeIncomingFilter): Map<String, Any?> = mapOf(
    "status" to "filtered",
    "reason" to filter.reason.value,
    "nativeReason" to filter.nativeReason,
  ).filterValues { it != null }

  private fun deliverIncomingOutcome(payload: Map<String, Any?>, outcome: Map<String, Any?>) {
    NativeIncomingOutcomes.emit(payload, outcome)
    emit(
      "conversationEvent",
      mapOf(
        "type" to "incomingConversationOutcome",
        "payload" to mapOf(
          "eventId" to payload["eventId"],
          "serverCallId" to payload["serverCallId"],
          "outcome" to outcome,
        ),
      ),
    )
  }

  /**
   * Media is closed before finish() so the filtered close reason is what the media owner records.
   */
  private suspend fun closeFiltered(id: String, reason: NativeIncomingFilterReason) {
    val active = call(id)
    active.media?.close("filtered")
    finish(id, "failed", EndedFailure.filtered(reason))
  }

  // Re-evaluates ringing calls against the incoming policy until no further recheck is requested.
  fun recheckIncomingPolicy() {
    // Sets the flag before the active check, so a request during a running pass still causes
    // another pass.
    policyDirty = true
    if (policyCheck?.isActive == true) return
    policyCheck = jobs.launch {
      while (policyDirty) {
        policyDirty = false
        // Iterates a copy, because closeFiltered changes calls while the loop runs.
        for ((id, active) in calls.toMap()) {
          if (!active.visible || active.state["status"] != "ringing") continue
          @Suppress("UNCHECKED_CAST")
          val payload = active.state["payload"] as? Map<String, Any?> ?: continue
          // An exception from evaluation is treated as no filter for that call.
          val filter = runCatching { incomingPolicy.evaluate(payload) }.getOrNull() ?: continue
          // Checked again because an earlier iteration's closeFiltered suspends, and this call may
          // have changed meanwhile.
          if (calls[id] !== active || active.state["status"] != "ringing") continue
          closeFiltered(id, filter.reason)
          val outcome = filtered(filter)
          val now = SystemClock.elapsedRealtime()
          // Outcomes are stored under both the event id and the server call id, each stamped for
          // the five-minute pruning in incoming.
          recent["event:${payload["eventId"]}"] = now to outcome
          recent["call:${payload["serverCallId"]}"] = now to outcome
          deliverIncomingOutcome(payload, outcome)
        }
      }
    }
  }

  /**
   * nativeCode is omitted when null; the message is the same for every failure code.
   */
  private fun failure(code: String, nativeCode: String? = null): Map<String, Any?> = mapOf(
    "status" to "failed",
    "error" to mapOf(
      "code" to code,
      "message" to "Incoming report failed",
      "nativeCode" to nativeCode,
    ).filterValues { it != null },
  )
  /**
   * Creates the call and marks its placement PENDING. It waits for the coordinator's placement,
   * then admits the call and records the Start action. It returns the id, and reports a connection
   * state that arrived during placement.
   */
  suspend fun start(options: Map<String, Any?>): String {
    @Suppress("UNCHECKED_CAST")
    val member = options["to"] as? Map<String, Any?> ?: error("invalid_arguments")
    // require throws IllegalArgumentException with "invalid_arguments" when the recipient id is
    // missing or blank.
    require(!(member["id"] as? String).isNullOrBlank()) { "invalid_arguments" }
    val id = options["id"] as? String ?: error("invalid_arguments")
    val reservation = identities.reserve(id, NativeCallDirection.OUTGOING)
    // The call is created before placement, so it is in calls and in the snapshot while placement
    // is pending.
    val current = create(reservation, member, options["video"] == true, null)
    current.placement = Placement.PENDING
    try {
      // Returns the connection state deferred during placement, or null if none was reported.
      val connectionReport = actions.place(id, current.state.toMap())
      // The call may have been ended or replaced during placement; each suspension is followed by
      // this check.
      requireLive(current)
      current.placement = Placement.SUCCEEDED
      // Reuses the created call, so admission works on the same Call object.
      add(id, member, options["video"] == true, null, reservation = reservation, existing = current)
      requireLive(current)
      // Outgoing calls get their Start receipt only after admission, and it is published through
      // publish and emit.
      NativeActionReceipt(id, NativeActionOrigin.APP, NativePerformedAction.Start).perform({}, ::publish, emit)
      upstream(NativeUpstreamEvent.Placed(id, NativeUpstreamEvent.Reference("START", id, null)))
      // Without a deferred connection state, the call stays "dialing" until report() is called.
      if (connectionReport == null) return id
      report(
        id,
        mapOf("type" to if (connectionReport == PlacementConnectionReport.CONNECTED) "connected" else "connecting"),
      )
      return id
    } catch (error: Exception) {
      // Any failure, including a lost liveness check, marks the placement failed and tells
      // upstream before tearing down.
      current.placement = Placement.FAILED
      upstream(NativeUpstreamEvent.PlacementFailed(id, id))
      withContext(NonCancellable) {
        // Only tear down when this attempt still owns the identifier.
        if (calls[id] !== current || !identities.isCurrent(reservation) || current.localEndPending) {
          return@withContext
        }
        current.failure = EndedFailure.ofHandler(error)
        // An admitted call is disconnected through finish(). The terminal() call below covers the
        // unadmitted case and a finish() that failed.
        if (current.admitted) {
          runCatching { finish(id, "failed", current.failure) }
        }
        if (calls[id] === current) {
          terminal(id, "failed")
        }
      }
      // The original error always reaches the caller, after the teardown.
      throw error
    }
  }

  /**
   * Creates the call unless one is given, attaches the intake entry, then admits it into Telecom.
   */
  private suspend fun add(
    id: String,
    member: Map<String, Any?>,
    video: Boolean,
    payload: Map<String, Any?>?,
    address: Uri? = null,
    incomingOwnership: NativeEndedIntake.Entry? = null,
    reservation: NativeIdentityReservations.Reservation,
    existing: Call? = null,
  ): Call {
    // A non-null payload marks an incoming call.
    val incoming = payload != null
    val item = existing ?: create(reservation, member, video, payload)
    item.incoming = incomingOwnership
    // Outgoing calls need no answer, so they are permitted at once.
    if (!incoming) item.permitted.complete(true)
    return admit(id, item, member, video, incoming, address)
  }

  /**
   * Builds the Call, puts it into calls under the reserved id and wires its video and audio
   * helpers, replacing any earlier entry for that id.
   */
  private fun create(
    reservation: NativeIdentityReservations.Reservation,
    member: Map<String, Any?>,
    video: Boolean,
    payload: Map<String, Any?>?,
  ): Call {
    val id = reservation.id
    // A reused id is no longer "ended" for setVideo. Earlier calls with the same id still in
    // removal or admission are flagged, so their late removal publishes no retired update.
    endedVideoIds.remove(id)
    (removals + admissions).filter { it.reservation.id == id }.forEach { it.removalIdReused = true }
    val incoming = payload != null
    // Per-call capabilities add whether media signals the connection and whether video
    // registration is supported on this SDK level.
    val callCapabilities = capabilities.copy(
      mediaConnectionReady = nativeMedia == AndroidNativeMedia.LIVEKIT,
      videoRegistered = telecomRegistration.supportsVideo(Build.VERSION.SDK_INT),
    )
    // The "media" entry is left out of the stored payload, so it never appears in the snapshot.
    val state = linkedMapOf(
      "id" to id,
      "direction" to if (incoming) "incoming" else "outgoing",
      "status" to if (incoming) "ringing" else "dialing",
      "members" to listOf(member),
      "isMuted" to false,
      "isVideo" to video,
      "payload" to payload?.filterKeys { it != "media" },
      "capabilities" to callCapabilities.snapshot(),
    )
    // expiresAtMillis comes from the incoming payload and is null for outgoing calls.
    return Call(state, reservation, callCapabilities, (payload?.get("expiresAtMillis") as? Number)?.toLong()).also { item ->
      item.disconnect = CoreCallDisconnect(jobs, platformRemovalDeadlineMillis, nowMillis = platformRemovalNowMillis)
      // Outgoing calls show at once; incoming ones wait for incoming() to make them visible.
      item.visible = !incoming
      calls[id] = item
      // Video changes are refused once the call is terminal, ending or ending locally, and
      // otherwise when not live. Each change updates isVideo, publishes and emits videoChanged
      // with its source.
      item.video = ConversationVideo(
        initialVideo = video,
        requireLive = {
          if (item.terminal || item.ending || item.localEndPending) {
            throw IllegalStateException("invalid_arguments")
          }
          requireLive(item)
        },
        requireSupported = RequireVideoAction(callCapabilities),
        changed = { value, source ->
          item.state["isVideo"] = value
          publish()
          emit("conversationEvent", mapOf("type" to "videoChanged", "payload" to mapOf(
            "conversationId" to id,
            "isVideo" to value,
            "source" to source.wire,
          )))
        },
      )
      // Audio may be used only while canUseAudio holds. Audio events go through the companion's
      // audioEvent.
      item.audio = NativeAudioLifecycle({ canUseAudio(item) }, audio::getMode) { event ->
        audioEvent(this, item, id, event)
      }
      // Incoming calls build their media owner at creation without prewarming; incoming() prewarms
      // later if the call survives the filters.
      payload?.let { prepareMedia(id, it, prewarm = false) }
    }
  }
  /**
   * Launches the platform admission in jobs and waits up to 6 seconds for its control scope. The
   * launched job lasts as long as the platform call, and its finally block ends the Call when the
   * platform call goes away.
   */
  private suspend fun admit(
    conversationId: String,
    call: Call,
    recipient: Map<String, Any?>,
    isVideo: Boolean,
    isIncoming: Boolean,
    providedContactUri: Uri?,
  ): Call {
    // The address target prefers phone number, then email, then id; displayName falls back to it.
    val target = (recipient["phoneNumber"] ?: recipient["email"] ?: recipient["id"]).toString()
    // Chosen from the starting endpoints before the call exists; the signal records whether one
    // was found and how many were offered.
    val startingEndpoint = preferredStartingEndpoint(isVideo)
    signal(call, NativeMediaStage.ROUTE_PREFERENCE_REQUESTED, mapOf(
      "cached" to (if (startingEndpoint != null) 1L else 0L),
      "type" to (startingEndpoint?.type?.toLong() ?: 0L),
      "availableCount" to startingEndpoints.size.toLong(),
    ))
    val attributes = CallAttributesCompat(
      displayName = (recipient["displayName"] ?: target).toString(),
      address = providedContactUri ?: Uri.fromParts("sip", target, null),
      direction = if (isIncoming) {
        CallAttributesCompat.DIRECTION_INCOMING
      } else {
        CallAttributesCompat.DIRECTION_OUTGOING
      },
      callType = if (isVideo) {
        CallAttributesCompat.CALL_TYPE_VIDEO_CALL
      } else {
        CallAttributesCompat.CALL_TYPE_AUDIO_CALL
      },
      callCapabilities = call.capabilities.telecom,
      preferredStartingCallEndpoint = startingEndpoint,
    )
    // Tracked until the admission coroutine finishes.
    admissions.add(call)
    call.job = jobs.launch {
      try {
        signal(call, NativeMediaStage.CORE_ADD_REQUESTED)
        // The four handlers receive this engine and the Call, so platform answer, disconnect,
        // activate and deactivate requests act on this record.
        coreAdmission.add(
          attributes = attributes,
          callbacks = CoreCallCallbacks(
            AnswerHandler(this@ConversationEngine, conversationId, call),
            DisconnectHandler(this@ConversationEngine, conversationId, call),
            ActivateHandler(call, this@ConversationEngine, conversationId),
            { DeactivateHandler(this@ConversationEngine, conversationId, call)() },
          ),
        ) { controls ->
          if (calls[conversationId] !== call ||
            !identities.isCurrent(call.reservation) ||
            call.terminal
          ) {
            // The call was replaced, its reservation is no longer current, or it already ended, so
            // it is not marked admitted. Starting undispatched runs the late disconnect inside this
            // callback before it returns.
            controls.launch(start = CoroutineStart.UNDISPATCHED) { AdmitNonCancellableDisconnect(this@ConversationEngine, call, controls)() }
            return@add
          }
          // Admitted only once the call still owns its id and reservation and has not ended.
          call.admitted = true
          // Tells the intake that this entry's call reached Telecom.
          call.incoming?.let(endedIntake::admitted)
          signal(call, NativeMediaStage.CORE_ADMITTED)
          signal(call, NativeMediaStage.REPORTED)
          // Publishes before showing the service, so the snapshot has the admitted call first.
          publish()
          // Incoming calls are shown to the service by incoming() after filtering; outgoing ones
          // here.
          if (!isIncoming) {
            ConversationService.show(context, conversationId, publicState(conversationId, call))
          }
          // The ring deadline, watchers and controls exist only for admitted calls; terminal()
          // cancels the first two.
          call.timeout = jobs.launch {
            AdmitRingDeadline(isIncoming, this@ConversationEngine, call, conversationId)()
          }
          call.collectors = jobs.launch {
            AdmitWatchers(this@ConversationEngine, call, conversationId, controls)()
          }
          call.controls = controls
          // Completing ready releases control() and the admission wait below.
          call.ready.complete(controls)
        }
      } catch (error: Exception) {
        // Waiters on ready, such as the admission wait below or control(), get the admission
        // error.
        call.ready.completeExceptionally(error)
      } finally {
        // Runs both when admission fails and when the platform call ends normally.
        call.collectors?.cancel()
        // Waits for any disconnect in progress, even if this coroutine was cancelled.
        withContext(NonCancellable) { AdmitAwaitDisconnect(call)() }
        // Keep the model authoritative even if the admission coroutine is cancelled.
        if (calls[conversationId] === call) {
          // A platform end that the engine did not start, on an admitted call with no recorded
          // reason, is recorded as a framework reset.
          if (call.admitted && call.state["endReason"] == null) {
            call.failure = call.failure ?: EndedFailure.FRAMEWORK_RESET
          }
          // With no end reason recorded, the call ends as "failed".
          val reason = (call.state["endReason"] as? String) ?: "failed"
          // Publication is deferred only while an End receipt is still performing for an
          // action-driven end; that receipt publishes when it finishes.
          terminal(conversationId, reason, call.nonActionEnd || NativePerformedAction.End !in call.receipts)
        }
        admissions.remove(call)
      }
    }
    // If ready does not complete within 6000 ms, the admission job is cancelled unless the call
    // already ended. The timeout or admission error is then rethrown.
    try {
      withTimeout(6_000) {
        call.ready.await()
      }
    } catch (error: Exception) {
      if (!call.terminal) {
        call.job?.cancel()
      }
      throw error
    }
    return call
  }

  /**
   * Each provide call gets a fresh router. A target is offered only for a known id, with whether
   * it is live and unexpired, whether it is ringing, and whether media is already supplied.
   */
  internal fun provideMedia(id: String, media: Map<String, Any?>) {
    ConversationMediaRouter(
      { nativeMedia },
      { key ->
        calls[key]?.let { call ->
          ConversationMediaRouter.Target(
            call.reservation.direction,
            live(call) && !call.ringExpired,
            call.state["status"] == "ringing",
            call.media?.hasSession == true || call.providedMediaJob != null,
          ) { credentials, route ->
            supplyMedia(call, credentials, route)
          }
        }
      },
      { key, reason ->
        NativeMediaSignals.emit(key, NativeMediaStage.MEDIA_IGNORED, reason = reason.reason)
      },
    ).provide(id, media)
  }

  /**
   * Stores media for an answer, or starts a supplied-media session right away.
   */
  private fun supplyMedia(current: Call, media: Map<String, Any?>, route: MediaProvisionRoute) {
    signal(current, NativeMediaStage.MEDIA_PROVIDED)
    // Answer-route media waits in providedMedia until joined() uses it.
    if (route == MediaProvisionRoute.ANSWER) {
      current.providedMedia = media
      return
    }
    val id = current.reservation.id
    // Creates or reuses the media owner and prewarms it.
    prepareMedia(id, mapOf("serverCallId" to id, "media" to media))
    val owner = checkNotNull(current.media)
    // Lazy start so providedMediaJob is assigned before the body can run. A body that finished
    // inline on Main.immediate would otherwise clear the field before it was set.
    val job = jobs.launch(start = CoroutineStart.LAZY) {
      runSupplyMedia(current, owner, id)
      if (calls[id] === current) current.providedMediaJob = null
    }
    current.providedMediaJob = job
    job.start()
  }

  // Ends the call when its media goes away, unless it is still ringing.
  private fun mediaDisconnected(id: String, current: Call, disconnection: NativeMediaDisconnection) {
    // A remote media end during a pending local end still ends the call as remoteEnded, even
    // though the call is no longer live.
    if (calls[id] === current && current.localEndPending &&
      disconnection == NativeMediaDisconnection.REMOTE_ENDED
    ) {
      terminateLater(id, "remoteEnded")
      return
    }
    // Other disconnects of a non-live or replaced call are ignored.
    if (calls[id] !== current || !live(current)) return
    // A ringing incoming call is not ended. A lost prewarm only produces a signal.
    if (current.reservation.direction == NativeCallDirection.INCOMING &&
      current.state["status"] == "ringing"
    ) {
      if (current.media?.prewarmLost() == true) {
        signal(current, NativeMediaStage.PREWARM_LOST)
      }
      return
    }
    // A remote end counts as remoteEnded; a client-initiated drop or a failure ends the call as a
    // media failure.
    when (disconnection) {
      NativeMediaDisconnection.REMOTE_ENDED -> terminateLater(id, "remoteEnded")
      NativeMediaDisconnection.CLIENT_INITIATED,
      NativeMediaDisconnection.FAILURE -> terminateLater(id, "failed", EndedFailure.MEDIA)
    }
  }

  /**
   * Builds the media owner once per call; later calls reuse it and may only prewarm it.
   */
  private fun prepareMedia(id: String, payload: Map<String, Any?>, prewarm: Boolean = true) {
    val current = call(id)

    val disconnected = MediaDisconnectedHandler(this, id, current)

    // The controller is built lazily by the owner through create, with any extra media merged into
    // the payload.
    current.media = current.media ?: NativeMediaOwner(
      selection = nativeMedia,
      audio = current.audio,
      initiallyMuted = current.state["isMuted"] as? Boolean == true,
      prewarmFailed = { issue ->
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
      create = { extra ->
        current.connection.observe(NativeMediaConnection.RECONNECTED)
        NativeMediaController(
          context = context,
          payload = if (extra == null) payload else payload + ("media" to extra),
          policy = policy,
          scope = jobs,
          failed = {
            disconnected(NativeMediaDisconnection.FAILURE)
          },
          connected = {
            if (calls[id] === current) {
              // When media drives the connection, the ring timer stops, connectedAt is set once
              // and the status advances unless held. Otherwise the status moves to "connecting"
              // only before the first connection.
              if (current.connection.connectsOnMedia) {
                current.timeout?.cancel()
                // The elvis keeps the first connection time across reconnects.
                current.state["connectedAt"] = current.state["connectedAt"] ?: Instant.now().toString()
                if (current.state["status"] != "held") markConnected(current)
              } else if (current.state["connectedAt"] == null && current.state["status"] != "held") {
                current.state["status"] = "connecting"
              }
              publish()
              // MEDIA_ACTIVATED is signalled only where media does not decide the connection.
              if (!current.connection.connectsOnMedia && live(current)) signal(current, NativeMediaStage.MEDIA_ACTIVATED)
            }
          },
          disconnected = disconnected,
          connectionChanged = { connection ->
            if (live(current) && current.connection.observe(connection) && current.state["connectedAt"] != null) {
              // Connection changes are applied only after the first connection, and keep a held
              // call held.
              current.state["status"] = current.connection.connected(current.state["status"] == "held")
              publish()
            }
          },
        )
      },
    )
    // Creation without prewarm is used for incoming calls at creation and for answer-time media.
    if (prewarm) current.media?.prewarm()
  }

  /**
   * Only hold and mute are observed; other actions and a missing observer return at once.
   */
  private fun observeControl(call: String, action: NativePerformedAction, origin: NativeActionOrigin, route: NativeControlPoint) {
    val observer = controlObserver ?: return
    val (kind, requested) = when (action) {
      is NativePerformedAction.Hold -> NativeControlKind.HOLD to action.held
      is NativePerformedAction.Mute -> NativeControlKind.MUTE to action.muted
      else -> return
    }
    // Observer failures are swallowed so they cannot affect the action.
    runCatching { observer.observed(NativeControlObservation(call, kind, requested, route, SystemClock.elapsedRealtimeNanos(), origin)) }
  }

  /**
   * A hold or mute receipt is reused only at the current revision; other actions reuse any stored
   * receipt.
   */
  private fun reusableReceipt(current: Call, action: NativePerformedAction): NativeActionReceipt? {
    val receipt = current.receipts[action] ?: return null
    return when (action) {
      is NativePerformedAction.Hold -> receipt.takeIf { it.controlRevision == current.holdRevision }
      is NativePerformedAction.Mute -> receipt.takeIf { it.controlRevision == current.muteRevision }
      else -> receipt
    }
  }
  // Records a receipt for a native action, lets the receipt decide on it and then applies
  // the action's effect to the call.
  internal suspend fun native(
    id: String,
    action: NativePerformedAction,
    origin: NativeActionOrigin,
    request: (suspend () -> Unit)? = null,
  ) {
    // Throws "unknown_conversation" for an unknown id before anything is recorded.
    val call = call(id)
    observeControl(id, action, origin, NativeControlPoint.REQUESTED)
    val serverCallId = call.state["payload"].let { it as? Map<*, *> }?.get("serverCallId") as? String
    // A new hold or mute receipt raises its revision. Example: mute(true) gets revision 1; a
    // mute(false) before it finishes gets revision 2. The first then fails nativeLatest and
    // returns without applying.
    val receipt = reusableReceipt(call, action) ?: run {
      val generation = when (action) {
        is NativePerformedAction.Hold -> ++call.holdRevision
        is NativePerformedAction.Mute -> ++call.muteRevision
        else -> 0L
      }
      NativeActionReceipt(
        id,
        origin,
        action,
        serverCallId,
        call.state["status"] == "ringing",
        generation,
      ).also {
        // Replaces any stored receipt for the same action key.
        call.receipts[action] = it
        if (action == NativePerformedAction.Answer) signal(call, NativeMediaStage.ANSWER_REQUESTED)
      }
    }
    // Receipts are reference-counted. The finally block releases this hold and removes the receipt
    // only when the count reaches zero while it is still stored.
    receipt.retain()
    // The local end is marked before deciding, so remote ends, media drops and finish() see it and
    // hand over to completePendingLocalEnd.
    if (action == NativePerformedAction.End) {
      call.localEndOrigin = origin
      call.localEndPending = true
      call.timeout?.cancel()
      refreshProximity()
    }
    try {
      // The receipt decides once; reused receipts share the same decision.
      val result = receipt.decide(ConversationActionDecision(jobs, { stage, reason -> signal(call, stage, reason = reason) }))
      // A local end that completePendingLocalEnd finished needs nothing further here.
      if (receipt.completedRemotely) return
      // The refusal is recorded for commandOutcome even when it is not thrown below.
      if (result is ConversationActionResult.Refuse) {
        coroutineContext[CommandOutcomeCapture]?.rejection = receipt.rejection()
      }
      val refusable = receipt.conversationAction?.let { it.canRefuse(origin.wireValue) } == true
      if (result is ConversationActionResult.Refuse && refusable) {
        // A refused answer ends the live call as not placed, even if the caller was cancelled.
        if (action == NativePerformedAction.Answer) withContext(NonCancellable) { if (live(call)) finish(id, result.validEndReason(), EndedFailure.NOT_PLACED) }
        throw receipt.rejection()
      }
      // A newer receipt for the same control took over, so this one stops silently.
      if (!nativeLatest(action, receipt, call)) {
        return
      }
      // An app end that was refused but cannot be refused still ends the call; the refusal is
      // thrown after the end is applied.
      val endRejection = if (action == NativePerformedAction.End && origin == NativeActionOrigin.APP && result is ConversationActionResult.Refuse) {
        receipt.rejection()
      } else {
        null
      }
      // An end for a call already ended has nothing to apply.
      if (action == NativePerformedAction.End && call.terminal) {
        endRejection?.also { throw it }
        return
      }
      // A refused system hold or mute is still recorded as observed from the system.
      if (result is ConversationActionResult.Refuse && origin == NativeActionOrigin.SYSTEM && (action is NativePerformedAction.Hold || action is NativePerformedAction.Mute)) receipt.observedFromSystem()
      // An end may proceed on a call that is no longer live; every other action needs it live.
      if (action != NativePerformedAction.End) requireLive(call)
      // The platform request, such as answering or setting the call inactive, runs before the
      // effect is applied.
      request?.invoke()
      if (action is NativePerformedAction.Hold && request != null) observeControl(id, action, origin, NativeControlPoint.PLATFORM_ACKNOWLEDGED)
      // Checked again because the request suspends and a newer control may have arrived.
      if (!nativeLatest(action, receipt, call)) return
      // The effect runs only while the receipt is still the latest, and each run first checks the
      // call still owns its id and has no remote end.
      receipt.performWhile(NativeLatestCheck(action, receipt, call), {
        check(calls[id] === call && identities.isCurrent(call.reservation) && call.incoming?.intent == null) { "unknown_conversation" }
        // An end is allowed on a terminal call only while holdingTerminal shows this end's own
        // publication is pending.
        if (action != NativePerformedAction.End) requireLive(call) else { check(!call.nonActionEnd && (!call.terminal || call.holdingTerminal)) { "unknown_conversation" } }
        when (action) {
          NativePerformedAction.Answer -> {
            call.active = true
            joined(id, (result as? ConversationActionResult.Proceed)?.media)
          }
          // current = false holds the terminal back from flushTerminals until the finally block
          // below clears holdingTerminal.
          NativePerformedAction.End -> terminal(id, "local", false)
          is NativePerformedAction.Hold -> {
            call.active = !action.held
            // Held becomes "held"; resuming before any connection becomes "connecting"; resuming a
            // connected call re-derives its connected status.
            if (action.held || call.state["connectedAt"] == null) {
              call.state["status"] = if (action.held) "held" else "connecting"
            } else {
              markConnected(call)
            }
            if (!action.held) {
              // Without a media owner, resuming reactivates core audio directly.
              call.media?.resume() ?: call.audio.coreActivated()
              refreshRoutes()
            } else {
              // Audio goes inactive and the held status is published before media is paused.
              call.audio.inactive()
              publish()
              call.media?.pause()
              refreshRoutes()
            }
          }
          is NativePerformedAction.Mute -> {
            // Unmuting needs usable audio; otherwise the mute state is only cleared.
            if (action.muted) {
              call.media?.mute()
            } else if (canUseAudio(call)) {
              call.media?.unmute()
            } else {
              call.media?.clearMute()
            }
            // Media calls may suspend or fail, so liveness and the latest revision are checked
            // again before the state changes.
            requireLive(call)
            if (!nativeLatest(action, receipt, call)) return@performWhile
            // Only app-initiated mutes change the device microphone; system ones already happened
            // at the platform.
            if (canUseAudio(call) && origin == NativeActionOrigin.APP) audio.setMicrophoneMute(action.muted)
            if (canUseAudio(call) && origin == NativeActionOrigin.APP) observeControl(id, action, origin, NativeControlPoint.PLATFORM_ACKNOWLEDGED)
            call.state["isMuted"] = action.muted
          }
          // Start and Tones go through their own receipts, never through native().
          NativePerformedAction.Start, is NativePerformedAction.Tones -> error("invalid_arguments")
        }
      }, { publish() }, emit)
      observeControl(id, action, origin, NativeControlPoint.COMPLETED)
      endRejection?.also { throw it }
    } finally {
      // Runs even when the action throws, so a pending local end and a held terminal are always
      // cleared by the last holder.
      val remaining = receipt.release()
      if (remaining == 0 && call.receipts[action] === receipt) call.receipts.remove(action)
      if (action == NativePerformedAction.End && remaining == 0) call.localEndPending = false
      // Clearing the hold and publishing lets flushTerminals release the ended call.
      if (action == NativePerformedAction.End && call.holdingTerminal) {
        call.holdingTerminal = false
        publish()
      }
    }
  }
  /**
   * Answers a ringing, permitted call through native(), with a platform answer as the request.
   */
  internal suspend fun join(
    id: String,
    origin: NativeActionOrigin = NativeActionOrigin.APP,
  ) {
    val call = call(id)
    requireLive(call)
    // A preview call cannot be answered; any other status except "ringing" is invalid.
    if (call.state["status"] == "preview") throw IllegalStateException("unsupported")
    if (call.state["status"] != "ringing") throw IllegalArgumentException("invalid_arguments")
    // Suspends until incoming() decides the filters. It fails if the call was filtered, ended or
    // expired.
    if (call.permitted.await() != true) throw IllegalStateException("Incoming call filtered")
    requireLive(call)
    // The ring deadline is stopped before answering, so it cannot end the call mid-answer.
    call.timeout?.cancel()
    native(id, NativePerformedAction.Answer, origin) {
      checked(answerCoreCall(control(id), call.state["isVideo"] == true))
    }
  }

  /**
   * The platform already answered. This only records the answer, with no request, and it gives up
   * after 4500 ms.
   */
  internal suspend fun answerFromSystem(id: String) {
    withTimeout(4500L) {
      val current = call(id)
      if (current.permitted.await() != true) throw IllegalStateException("Incoming call filtered")
      // A call that stopped ringing while permission was pending is left alone.
      if (current.state["status"] == "ringing") {
        current.timeout?.cancel()
        native(id, NativePerformedAction.Answer, NativeActionOrigin.SYSTEM)
      }
    }
  }

  /**
   * "connecting" is a possible derived status, and only a status past it signals CONNECTED.
   */
  private fun markConnected(current: Call) {
    val status = current.connection.connected(false)
    if (current.state["status"] == status) return
    current.state["status"] = status
    if (status != "connecting") {
      signal(current, NativeMediaStage.CONNECTED)
    }
  }

  /**
   * Applies an accepted answer: marks the call connecting, starts the connect timeout, shows the
   * service and hands media to the media owner.
   */
  private fun joined(
    id: String,
    media: Map<String, Any?>? = null,
  ) {
    val call = call(id)
    requireLive(call)
    // Media from the answer decision wins over media provided earlier, and the stored copy is
    // consumed either way.
    val ready = media ?: call.providedMedia
    call.providedMedia = null
    signal(call, NativeMediaStage.ANSWER_ACCEPTED)
    call.state["status"] = "connecting"
    upstream(NativeUpstreamEvent.MediaConnecting(id, serverCallId(call)))
    call.timeout?.cancel()
    // Example: with the default 30000 ms, a call still without connectedAt 30 seconds after
    // answering ends as "failed" with CONNECT_TIMED_OUT.
    call.timeout =
      jobs.launch {
        delay(answerTimeoutMillis)
        if (calls[id] === call && call.state["connectedAt"] == null) {
          terminateLater(id, "failed", EndedFailure.CONNECT_TIMED_OUT)
        }
      }
    ConversationService.show(context, id, publicState(id, call))
    signal(call, NativeMediaStage.AUDIO_WAIT_STARTED)
    // Media that arrived for a call without an owner gets one, built without prewarm.
    if (call.media == null && ready != null) {
      val payload = call.state["payload"] as? Map<String, Any?>
      if (payload != null) prepareMedia(id, payload, prewarm = false)
    }
    // Without media, audio is activated from the core call alone.
    if (call.media != null) {
      call.media?.answered(ready)
    } else {
      call.audio.coreActivated()
    }
    refreshRoutes()
    publish()
  }

  /**
   * Starts a local end through native() with a platform disconnect; repeated or overlapping ends
   * return quietly.
   */
  internal suspend fun end(
    id: String,
    origin: NativeActionOrigin = NativeActionOrigin.APP,
  ) {
    val call = call(id)
    // Already ended, already ending, ended by a non-action path, or a remote end pending: nothing
    // to do.
    if (call.terminal) return
    if (call.ending || call.nonActionEnd || call.incoming?.intent != null) return
    // Marked before anything suspends, so concurrent paths see the local end.
    call.localEndPending = true
    call.localEndOrigin = origin
    call.providedMediaJob?.cancel()
    // A start still being placed is abandoned: placement fails, the coordinator's action is
    // cancelled and upstream is told.
    if (call.placement == Placement.PENDING) {
      call.placement = Placement.FAILED
      actions.cancel(id)
      upstream(NativeUpstreamEvent.Cancelled(id, id))
    }
    // Checked again because the cancellation above calls into other code.
    if (call.terminal || calls[id] !== call) return
    native(id, NativePerformedAction.End, origin) {
      // The request re-checks ownership, since the decision before it may suspend.
      if (calls[id] !== call || !identities.isCurrent(call.reservation) || call.terminal || call.ending || call.nonActionEnd || call.incoming?.intent != null) throw IllegalStateException("unknown_conversation")
      call.state["endReason"] = "local"
      // Unadmitted calls have no platform call to disconnect; native() still marks them terminal.
      if (call.admitted) {
        val removal = call.ready.await()
        startCoreRemoval(call, removal, DisconnectCause(DisconnectCause.LOCAL))
      }
    }
  }

  /**
   * Only an ended call's disconnect is retried; unknown or live ids are ignored.
   */
  internal fun retryPlatformRemoval(id: String) {
    calls[id]
      ?.takeIf(Call::terminal)
      ?.disconnect
      ?.retryNow()
  }

  internal suspend fun reconcilePlatformCall(id: String): PlatformCallReconcileOutcome {
    // A tracked call counts only once its end has begun; an untracked id falls back to a call awaiting removal.
    val call = calls[id]?.takeIf { it.disconnect.started || it.localEndPending }
      ?: if (id in calls) null else removals.lastOrNull { it.reservation.id == id }
    // No tracked call that began ending, and no removal record for an untracked id.
    if (call == null) return PlatformCallReconcileOutcome.NO_SUCH_CALL
    // A pending local end without a started disconnect is finished here, if its controls exist.
    if (!call.disconnect.started) {
      if (call.controls == null) return PlatformCallReconcileOutcome.STILL_REMAINING
      completePendingLocalEnd(id, call)
    }
    // The platform call is still present.
    if (!call.disconnect.reconcile()) return PlatformCallReconcileOutcome.STILL_REMAINING
    // A removal confirmed after its deadline passed is completed late here.
    if (call.removalDeadlineExpired) completeLateRemoval(call)
    return PlatformCallReconcileOutcome.REMOVED
  }

  /**
   * Holds or resumes a live call that supports hold, through native().
   */
  internal suspend fun hold(id: String, held: Boolean, origin: NativeActionOrigin = NativeActionOrigin.APP) {
    val call = call(id)
    requireLive(call)
    call.capabilities.requireHold()
    val currentHeld = call.state["status"] == "held"
    // No change is needed, and no hold is in flight that could still flip the state.
    if (currentHeld == held && call.receipts.keys.none { it is NativePerformedAction.Hold }) return
    // The app cannot hold an outgoing call before it connects.
    if (origin == NativeActionOrigin.APP && call.reservation.direction == NativeCallDirection.OUTGOING && call.state["connectedAt"] == null) error("invalid_arguments")
    // Only app-initiated holds send setInactive or setActive; system ones were already done by the
    // platform.
    native(id, NativePerformedAction.Hold(held), origin, request = if (origin == NativeActionOrigin.APP) {
      { checked(if (held) control(id).setInactive() else control(id).setActive()) }
    } else null)
  }

  /**
   * Mutes or unmutes a live call; mute has no platform request.
   */
  internal suspend fun mute(id: String, muted: Boolean, origin: NativeActionOrigin = NativeActionOrigin.APP) {
    val call = call(id)
    requireLive(call)
    // No-op when the state matches and no mute is in flight.
    if (call.state["isMuted"] == muted && call.receipts.keys.none { it is NativePerformedAction.Mute }) return
    native(id, NativePerformedAction.Mute(muted), origin)
  }

  /**
   * Delegates to the call's video helper with a platform call-type request and an earpiece
   * restore.
   */
  internal suspend fun setVideo(id: String, enabled: Boolean, source: VideoChangeSource = VideoChangeSource.APP) {
    val call = calls[id]
    // Ended ids still remembered give "invalid_arguments"; never-known ids give
    // "unknown_conversation".
    if (call == null) error(if (id in endedVideoIds) "invalid_arguments" else "unknown_conversation")
    call.video.set(
      enabled = enabled,
      source = source,
      request = { checked(control(id).requestCallType(if (enabled) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)) },
      restoreReceiver = { restoreVideoReceiver(call, control(id)) })
  }

  // Moves audio from the speaker back to the earpiece once video is off, unless a headset or Bluetooth device is present.
  internal suspend fun restoreVideoReceiver(
    current: Call,
    controls: CallControlScope) {
    // Only a live audio-only call on the speaker is moved.
    if (!live(current) || current.video.isVideo || current.endpoint?.type != CallEndpointCompat.TYPE_SPEAKER) return
    if (current.endpoints.any { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET || it.type == CallEndpointCompat.TYPE_BLUETOOTH }) return
    // Nothing is requested when no earpiece is offered.
    checked(controls.requestEndpointChange(current.endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE } ?: return))
  }

  /**
   * Runs in jobs so the caller does not wait.
   */
  internal fun restoreVideoReceiverLater(current: Call) {
    jobs.launch {
      try {
        if (live(current)) current.video.restoreFromSystem { restoreVideoReceiver(current, control(current.reservation.id)) }
      } catch (cancellation: CancellationException) {
        throw cancellation
      } catch (ignored: Exception) {
        // Restoring the receiver is best-effort.
      }
    }
  }
  /**
   * Validates the digits and tone support, then sends them through a Tones receipt.
   */
  suspend fun tones(id: String, digits: String) {
    NativeDtmfDigit.parse(digits); val current = call(id); requireLive(current); current.capabilities.requireTones()
    // Tones may only be sent on a live, active call that is not on hold.
    fun requireActive() { requireLive(current); if (!current.active) throw IllegalStateException("invalid_arguments"); if ((current.state["status"] as? String) == "held") throw IllegalStateException("invalid_arguments") }
    // Checked before the receipt and again inside its perform step, since the call may be held or
    // ended in between.
    requireActive()
    val voiceReceipt = NativeActionReceipt(id, NativeActionOrigin.APP, NativePerformedAction.Tones(digits))
    voiceReceipt.perform({ requireActive(); current.tones(digits) }, { publish() }, emit)
  }

  /**
   * Applies a server report: connecting, connected, updated or ended.
   */
  suspend fun report(id: String, payload: Map<String, Any?>) {
    // An "ended" report is accepted even for a call that is no longer live.
    val call = call(id); if (payload["type"] != "ended") requireLive(call)
    // Connection reports may be held back while the start placement is still pending.
    if (payload["type"] == "connecting" || payload["type"] == "connected") { val report = if (payload["type"] == "connected") PlacementConnectionReport.CONNECTED else PlacementConnectionReport.CONNECTING; if (actions.deferReport(id, report)) return; if (call.placement != Placement.SUCCEEDED) throw IllegalStateException("invalid_arguments") }
    // "connecting" only advances dialing or connecting calls; other statuses are left unchanged.
    when (payload["type"]) {
      "connecting" -> { if ((call.state["status"] as? String) in setOf("dialing", "connecting")) call.state["status"] = "connecting"; publish() }
      "connected" -> {
        // A still-ringing call cannot be reported connected.
        if (call.state["status"] == "ringing") throw IllegalArgumentException("invalid_arguments")
        // The activation callback runs only while this call owns the id. connectedAt keeps its
        // first value.
        call.connection.reportConnected { if (calls[id] === call) reportActivation(call, this, id) }; if (call.state["status"] != "held") markConnected(call); call.timeout?.cancel(); call.state["connectedAt"] = call.state["connectedAt"] ?: Instant.now().toString(); publish()
      }
      "updated" -> { applyConversationUpdate({ payload["members"]?.let { call.state["members"] = it; publish() } }, { payload["video"]?.let { if (it !is Boolean) throw IllegalArgumentException("invalid_arguments"); it } }, { call.state["isVideo"] == true }, { setVideo(id, it, VideoChangeSource.SERVER) }); publish() }
      "ended" -> finish(id, payload["reason"] as? String ?: throw IllegalStateException("invalid_arguments"), failure = EndedFailure.SERVER)
      else -> throw IllegalStateException("invalid_arguments")
    }
  }

  /**
   * Fire-and-forget finish. If it throws, the same call is forced terminal as "failed".
   */
  fun terminateLater(id: String, reason: String, failure: EndedFailure? = null) { val current = calls[id] ?: return; jobs.launch { try { if (calls[id] === current) finish(id, reason, failure) } catch (_: Exception) { if (calls[id] === current) terminal(id, "failed") } } }
  /**
   * Ends a call for a server, media or policy reason, or hands over to a pending local end.
   */
  internal suspend fun finish(id: String, reason: String, failure: EndedFailure? = null) {
    // Any other reason is rejected with "invalid_arguments".
    if (reason !in setOf("local", "remoteEnded", "failed", "unanswered", "answeredElsewhere", "declinedElsewhere")) throw IllegalArgumentException("invalid_arguments")
    val current = call(id)
    // A local end in progress always wins; completePendingLocalEnd finishes it and this call
    // stops.
    if (current.terminal) return; if (completePendingLocalEnd(id, current)) return
    // With the disconnect already under way, only the reason and failure are recorded, and only
    // once unless a remote intent arrived.
    if (current.disconnect.started) {
      val intent = current.incoming?.intent; if (current.nonActionEnd && intent == null) return
      current.nonActionEnd = true; current.ending = true; refreshProximity()
      current.terminalIntent = intent
      current.state["endReason"] = intent?.payload?.reason ?: reason
      if (intent != null) current.failure = if (intent.payload?.reason == "failed") EndedFailure.SERVER else null
      else if (reason == "failed") current.failure = current.failure ?: failure
      return
    }
    // A second finish while one is ending returns; nonActionEnd and ending are set before any
    // suspension.
    if (current.ending) return; current.nonActionEnd = true; current.ending = true; refreshProximity()
    if (reason == "failed") current.failure = current.failure ?: failure
    try {
      // An unadmitted call has no platform call and ends at once.
      if (!current.admitted) { terminal(id, reason); return }
      val controls = current.ready.await()
      // The call may have ended or been replaced while waiting for controls.
      if (calls[id] !== current || current.terminal) return
      val intent = current.incoming?.intent
      current.terminalIntent = intent
      val endReason = intent?.payload?.reason ?: reason
      if (intent != null) current.failure = if (endReason == "failed") EndedFailure.SERVER else null
      // A remote intent supplies its own cause. Otherwise the reason maps to a cause:
      // "answeredElsewhere" uses REMOTE on API 34 and later and ANSWERED_ELSEWHERE before that.
      val cause = intent?.payload?.disconnectCause() ?: DisconnectCause(
        when (reason) {
          "failed" -> DisconnectCause.LOCAL
          "answeredElsewhere" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) DisconnectCause.REMOTE else DisconnectCause.ANSWERED_ELSEWHERE
          "local" -> DisconnectCause.LOCAL
          "unanswered" -> unansweredDisconnectCode(current.reservation.direction)
          else -> DisconnectCause.REMOTE
        },
        reason,
      )
      // The disconnect is started, not awaited; awaitCoreRemoval tracks it.
      current.state["endReason"] = endReason; startCoreRemoval(current, controls, cause)
      // Rereads endReason, since it may have been changed while the removal was starting.
      if (calls[id] === current) terminal(id, current.state["endReason"] as? String ?: endReason)
    } catch (error: Exception) { current.ending = false; throw error }
  }

  /**
   * Returns false unless a local end is pending or the call is ending, and the end did not come
   * from a non-action path.
   */
  internal suspend fun completePendingLocalEnd(id: String, current: Call): Boolean {
    if (current.nonActionEnd || !current.localEndPending && !current.ending) return false
    // Reuses the End receipt native() created, or creates one when the end started elsewhere.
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
      // Remote intents are dropped, so the call ends as "local".
      current.incoming?.intent = null
      current.terminalIntent = null
      current.state["endReason"] = "local"
      // Lets a native() waiting on the same receipt return early.
      receipt.completeFromRemote()
      // Only admitted calls have a platform call to remove.
      if (current.admitted) {
        startCoreRemoval(current, current.ready.await(), DisconnectCause(DisconnectCause.LOCAL))
      }
      // The terminal is held until the receipt's emit, which clears the hold and flushes.
      receipt.perform(
        { terminal(id, "local", false) },
        ::publish,
      ) { name, body ->
        emit(name, body)
        // Clearing the hold here lets flushTerminals release the call once the end was emitted.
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

  /**
   * Starts or joins the platform removal and waits for its outcome.
   */
  internal suspend fun disconnectCore(
    call: Call,
    controls: CallControlScope,
    disconnectCause: DisconnectCause,
  ): CoreDisconnectOutcome = startCoreRemoval(call, controls, disconnectCause).await()

  /**
   * Starts the platform disconnect once. The first call records the platform call id, adds the
   * call to removals and launches the removal tracker. Later calls go straight to
   * disconnect.start.
   */
  private fun startCoreRemoval(
    call: Call,
    cause: CallControlScope,
    disconnectCause: DisconnectCause,
  ): Deferred<CoreDisconnectOutcome> {
    val wasStarted = call.disconnect.started
    if (!wasStarted) {
      call.platformCallId = cause.getCallId().uuid
      removals += call
    }
    // The disconnect runs through the call's CoreCallDisconnect, which owns retries and the
    // removal deadline.
    val result = call.disconnect.start { cause.disconnect(disconnectCause) }
    if (!wasStarted) {
      jobs.launch { awaitCoreRemoval(call, result) }
    }
    return result
  }

  /**
   * Completes a removal once; a call not in removals is ignored.
   */
  internal fun completeLateRemoval(call: Call) {
    if (!removals.remove(call)) return
    val callId = call.reservation.id
    @Suppress("UNCHECKED_CAST")
    val finalEvent = call.state["ended"] as? Map<String, Any>
    // The ended record is rewritten without its remaining platform call, and published only if
    // that changed it.
    val remaining = finalEvent?.withoutRemainingPlatformCall()
    if (remaining != null && remaining !== finalEvent) {
      call.state["ended"] = remaining
      // Published as a retired update only when the id was neither reused nor is still tracked.
      if (!call.removalIdReused && !calls.containsKey(callId)) {
        retiredUpdates[callId] = call
        publish()
      }
    }
    // platformCallId was set when removal started, so a call in removals always has one.
    ConversationPlatformCalls.didRemove(
      PlatformCallRemoved(
        callId,
        checkNotNull(call.platformCallId),
        (finalEvent?.get("at") as? String)?.let(Instant::parse),
      ),
    )
  }

  /**
   * Marks a call ended and queues it for flushTerminals; a second call for the same id does
   * nothing.
   */
  internal fun terminal(callId: String, reason: String, current: Boolean = true) {
    val call = calls[callId] ?: return
    if (call.terminal) return
    call.terminal = true
    // Only the most recent 128 ended ids are remembered.
    endedVideoIds += callId
    // Keeps the 128 most recent ids; the 129th evicts the oldest, since the set keeps insertion
    // order.
    if (endedVideoIds.size > 128) {
      endedVideoIds -= endedVideoIds.first()
    }
    // Video, provided media, readiness, audio, permission, timers and watchers are all shut before
    // the state changes.
    call.video.close()
    call.active = false
    call.providedMediaJob?.cancel()
    call.providedMedia = null
    // Waiters in control() fail with "unknown_conversation".
    call.ready.completeExceptionally(ConversationFailure("unknown_conversation"))
    // current = false holds the call back from release until an End receipt clears it.
    call.holdingTerminal = !current
    call.audio.close()
    call.permitted.complete(false)
    call.timeout?.cancel()
    call.collectors?.cancel()
    // The ended record carries time, reason, failure and any answer failure of the media owner.
    call.state["status"] = "ended"
    call.state["ended"] = conversationEnd(
      Instant.now().toString(),
      reason,
      call.failure,
      call.media?.answerFailure,
    )
    // Ended calls are shown until flushed, even incoming ones never made visible.
    call.visible = true
    pendingTerminals[callId] = call
    // A local end before any connection closes media as "declined".
    call.media?.close(
      if (reason == "local" && call.state["connectedAt"] == null) {
        "declined"
      } else {
        "ended"
      },
    )
    actions.cancel(callId)
    // A framework reset with controls but no removal started still disconnects the platform call.
    if (call.failure == EndedFailure.FRAMEWORK_RESET && !call.disconnect.started) {
      call.controls?.let { cause ->
        val prior = call.holdingTerminal
        // The hold is forced while starting the removal, so a flush running inline cannot release
        // the call mid-way.
        call.holdingTerminal = true
        startCoreRemoval(call, cause, DisconnectCause(DisconnectCause.LOCAL))
        call.holdingTerminal = prior
      }
    }
    // With current = false, the ending End receipt publishes later instead.
    if (current) publish()
  }

  /**
   * Audio use needs a live call and the connection's verdict on admission, activity and hold.
   */
  private fun canUseAudio(call: Call): Boolean =
    live(call) && call.connection.canUseAudio(call.admitted, call.active, call.state["status"] == "held")

  // Prefers the route of a call already using audio, then a wired headset, then a single
  // Bluetooth device; audio-only calls fall back to the earpiece or a lone speaker.
  private fun preferredStartingEndpoint(video: Boolean): CallEndpointCompat? {
    // The route already used by a call with audio is kept for the new call.
    val knownDestination = calls.values.firstOrNull(::canUseAudio)?.endpoint
    startingEndpoints
      .firstOrNull { it.identifier == knownDestination?.identifier }
      ?.let { return it }
    startingEndpoints
      .firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
      ?.let { return it }
    val bluetooth = startingEndpoints.filter { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
    // Exactly one Bluetooth device is chosen. Two or more give null, and then the earpiece and
    // speaker checks are skipped.
    if (bluetooth.isNotEmpty()) return bluetooth.singleOrNull()
    // Video calls get no earpiece or speaker preference.
    if (video) return null
    startingEndpoints
      .firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }
      ?.let { return it }
    // A speaker is chosen only when it is the sole endpoint offered.
    return startingEndpoints
      .singleOrNull()
      ?.takeIf { it.type == CallEndpointCompat.TYPE_SPEAKER }
  }

  /**
   * Route ids are endpoint identifiers as strings, which selectRoute matches against.
   */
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

  /**
   * Records a call's current endpoint; an unknown call id changes nothing, not even the routes.
   */
  internal fun updateRoutes(callId: String?, endpoint: CallEndpointCompat?) {
    val call = callId?.let(calls::get) ?: return
    // A null endpoint only refreshes routes.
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
      // Headsets and Bluetooth count as private routes for the video route helper.
      call.endpoint = destination
      // When the helper reports a route change for an audio-only call, the earpiece restore is
      // scheduled.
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

  /**
   * Follows the same first-audio-call rule as refreshRoutes.
   */
  private fun refreshProximity() {
    val activeCall = calls.values.firstOrNull(::canUseAudio)
    proximity.update(activeCall != null, activeCall?.endpoint?.type)
  }

  /**
   * Mutable record of one call, shared by the engine and its handlers; identity comparisons on it
   * tell a replaced call from the current one.
   */
  internal class Call(
    val state: MutableMap<String, Any?>,
    val reservation: NativeIdentityReservations.Reservation,
    val capabilities: ConversationCapabilities,
    val expiresAtMillis: Long?,
  ) {
    /**
     * Set in create() right after construction, like audio and video.
     */
    lateinit var disconnect: CoreCallDisconnect
    var controls: CallControlScope? = null
    lateinit var audio: NativeAudioLifecycle
    lateinit var video: ConversationVideo
    /**
     * Completed with the platform controls on admission, or exceptionally on admission failure or
     * terminal().
     */
    val ready = CompletableDeferred<CallControlScope>()
    /**
     * True once filters allow the call. False when it is filtered, ended remotely or terminal;
     * outgoing calls are permitted at once.
     */
    val permitted = CompletableDeferred<Boolean>()
    val connection = NativeConnectionStatus(reservation.direction)
    var media: NativeMediaOwner? = null
    var platformCallId: UUID? = null
    var admitted = false
    var active = false
    var visible = false
    var terminal = false
    /**
     * Set elsewhere once the ring deadline passes; such a call cannot be warmed or given media.
     */
    var ringExpired = false
    /**
     * Marks an end not driven by an End action, so a later local end does nothing.
     */
    var nonActionEnd = false
    var failure: EndedFailure? = null
    /**
     * One receipt per action key, removed when its last holder releases it.
     */
    val receipts = mutableMapOf<NativePerformedAction, NativeActionReceipt>()
    var localEndPending = false
    var localEndOrigin = NativeActionOrigin.APP
    /**
     * While true, flushTerminals skips the call, so its End receipt can finish first.
     */
    var holdingTerminal = false
    var incoming: NativeEndedIntake.Entry? = null
    var terminalIntent: NativeEndedIntake.Intent? = null
    var ending = false
    var placement: Placement = Placement.SUCCEEDED
    var endpoint: CallEndpointCompat? = null
    var endpoints: List<CallEndpointCompat> = emptyList()
    var timeout: Job? = null
    var job: Job? = null
    var collectors: Job? = null
    /**
     * Raised for each new hold or mute receipt, so older receipts stop being latest.
     */
    var holdRevision = 0L
    var muteRevision = 0L
    var providedMedia: Map<String, Any?>? = null
    var providedMediaJob: Job? = null
    var endJob: Job? = null
    var removalDeadlineExpired = false
    var removalIdReused = false
    /**
     * Completed by flushTerminals with the final state for ending commands.
     */
    val logicalEnd = CompletableDeferred<ConversationCommandOutcome.Performed>()
  }

  // Routes come from the call that owns audio, or else from any admitted call that is still live.
  private fun refreshRoutes() {
    // The call using audio wins; otherwise any admitted call that has not ended.
    refreshProximity()
    val call = calls.values.firstOrNull(::canUseAudio)
      ?: calls.values.firstOrNull { it.admitted && !it.terminal }
    val next = call?.let { c -> c.endpoints.map(::route) } ?: emptyList()
    val current = call?.endpoint?.let(::route)
    // Nothing is emitted when neither the route list nor the current route changed.
    if (routes["routes"] == next && routes["current"] == current) return
    routeRevision += 1
    routes = mapOf("revision" to routeRevision, "routes" to next, "current" to current)
    emit("audioRoutesChanged", routes)
  }

  /**
   * Changes the endpoint of the call that may use audio; an id not offered to it is
   * "invalid_arguments".
   */
  suspend fun selectRoute(id: String) {
    val call = calls.values.firstOrNull(::canUseAudio) ?: throw IllegalStateException("unknown_conversation")
    val endpoint = call.endpoints.find { it.identifier.toString() == id } ?: throw IllegalStateException("invalid_arguments")
    val controls = call.ready.await()
    requireLive(call)
    // The video route helper is told before the request, so the resulting endpoint change counts
    // as a user choice.
    call.video.route.selected()
    checked(controls.requestEndpointChange(endpoint))
    requireLive(call)
  }
  /**
   * PENDING while the start handler places the call; end() turns it FAILED, and only SUCCEEDED
   * allows connection reports.
   */
  internal enum class Placement { PENDING, SUCCEEDED, FAILED }
}
