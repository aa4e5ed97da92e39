package expo.modules.callkittelecom.conversations

import android.content.Context
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Process-wide owner of the native conversations: keeps the live and retired calls,
 * publishes the public snapshot and settles terminal calls once they may be released.
 */
class ConversationEngine(
  private val context: Context,
) {
  private var flushingTerminals = false
  private var publishedRevision = 0L
  private var publishing = false
  private var revision = 0L
  private var emit: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }
  private val identities = NativeIdentityReservations()
  internal var nativeMedia: AndroidNativeMedia = AndroidNativeMedia(context)
  private val calls = LinkedHashMap<String, Call>()
  private val retiredUpdates = LinkedHashMap<String, Call>()
  private val endedIntake = NativeEndedIntake()
  private val pendingTerminals = LinkedHashMap<String, Call>()
  internal var incomingTimeoutMillis: Long = ConversationTimeouts.incomingTimeoutMillis()
  internal var incomingRingDeadline: IncomingRingDeadline = IncomingRingDeadline()
  internal var platformRemovalDeadlineMillis: Long =
    ConversationTimeouts.PLATFORM_REMOVAL_DEADLINE_MS

  // Injectable so a driver can pin the late-removal window to finite wall time.
  internal var platformRemovalNowMillis: () -> Long = { System.nanoTime() / 1_000_000L }
  internal var lateRemovalBackoffMillis: (Int) -> Long = ConversationTimeouts::lateRemovalBackoffMillis
  internal var capabilities: ConversationCapabilities = ConversationCapabilities()
  internal var answerTimeoutMillis: Long = ConversationTimeouts.answerTimeoutMillis()

  @Volatile
  var snapshot: Map<String, Any> =
    mapOf("revision" to 0L, "conversations" to emptyList<Map<String, Any?>>())
    private set
  private var routes: Map<String, Any> = emptyMap()
  internal val actions = StartPlacementCoordinator { name, body -> emit(name, body) }
  internal var proximity: ConversationProximity = ConversationProximity(context)

  private class CommandOutcomeCapture : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<CommandOutcomeCapture>

    var rejection: ConversationFailure? = null
  }

  companion object {
    @Volatile
    private var instance: ConversationEngine? = null

    /** Process singleton, bound to the application context. */
    fun get(context: Context): ConversationEngine =
      instance ?: synchronized(this) {
        // Holds the application context so the singleton never retains an Activity.
        instance ?: ConversationEngine(context.applicationContext).also { instance = it }
      }
  }

  fun audioRoutes(): Map<String, Any> = routes

  private fun publicState(id: String, call: Call): Map<String, Any?> =
    buildMap {
      // endReason and null values never reach the public snapshot.
      putAll(call.state.filterKeys { it != "endReason" }.filterValues { it != null })
      actions.pending(id)?.let { put("pending", it) }
    }

  private fun publish() {
    refreshProximity()
    // Retired entries appear only while their id has no live call; a live call under the same id
    // replaces them, and hidden live calls are left out.
    val published =
      retiredUpdates.filterKeys { !calls.containsKey(it) } + calls.filterValues { it.visible }
    val list =
      published.map { (id, call) -> publicState(id, call) }.sortedBy { it["id"] as String }
    // The revision only advances when the sorted list actually differs, so republishing unchanged
    // state emits nothing.
    if (snapshot["conversations"] != list) {
      snapshot = mapOf("revision" to ++revision, "conversations" to list)
      ConversationService.refresh(context, list.filter { it["status"] != "ended" })
    }
    // A publish triggered from inside emit only updates the snapshot and returns here; the outer
    // loop below emits the newer revision, so listeners see revisions in order and never from
    // nested emits.
    if (publishing) {
      return
    }
    publishing = true
    try {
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

  private fun flushTerminals() {
    // Terminals are settled only outside publishing and never reentrantly; a nested call returns
    // and the outer loop picks up new entries.
    if (publishing || flushingTerminals) {
      return
    }
    flushingTerminals = true
    try {
      while (pendingTerminals.isNotEmpty()) {
        // Calls still holding their terminal stay queued; the loop stops once only held calls
        // remain and resumes on a later publish.
        val ready = pendingTerminals.filterValues { !it.holdingTerminal }
        if (ready.isEmpty()) {
          break
        }
        for ((id, current) in ready) {
          // Removed before handling so that the publish inside this batch cannot settle the same
          // call twice.
          pendingTerminals.remove(id)
          val terminalIntent = current.terminalIntent
          if (current.state["ended"] is Map<*, *> &&
            (current.state["ended"] as Map<*, *>)["reason"] == "answeredElsewhere" &&
            current.admitted
          ) {
            // The emitted flag keeps the answeredElsewhere event to one emission per terminal
            // intent.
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
          // The id may now map to a newer call; only the exact instance that was queued is ended
          // and released.
          if (calls[id] === current) {
            current.logicalEnd.complete(performedCommand(id, current.state))
            current.visible = false
            // While a disconnect is still pending the service is only told the call is ending;
            // release happens later.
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
      // Retired updates are dropped only after all ready terminals are settled, then one more
      // publish removes them from the snapshot.
      if (retiredUpdates.isNotEmpty()) {
        retiredUpdates.clear()
        publish()
      }
    } finally {
      flushingTerminals = false
    }
  }

  private fun releaseTerminal(id: String, current: Call) {
    if (calls[id] === current && current.terminal && !current.holdingTerminal) {
      calls.remove(id)
      identities.release(current.reservation)
      current.incoming?.let { endedIntake.removed(it) }
      ConversationService.remove(context, id)
      refreshRoutes()
    }
  }

  private fun serverCallId(current: Call): String =
    ((current.state["payload"] as? Map<*, *>)?.get("serverCallId") as? String)
      ?: current.reservation.id

  private fun signal(
    current: Call,
    stage: NativeMediaStage,
    measurements: Map<String, Long> = emptyMap(),
    reason: String? = null,
  ) {
    NativeMediaSignals.emit(serverCallId(current), stage, measurements, reason = reason)
  }

  private fun call(id: String): Call = calls[id] ?: error("unknown_conversation")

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
  ): ConversationCommandOutcome? =
    try {
      val call = call(id)
      // The capture rides in the coroutine context so the command can record a rejection without
      // throwing.
      val capture = CommandOutcomeCapture()
      withContext(capture) { command() }
      // A rejection with no outcome falls through to the normal result.
      capture.rejection?.let { rejection ->
        CommandRejection.from(rejection).outcome?.let { return it }
      }
      if (!ending) {
        performedCommand(id, call.state)
      } else {
        // Completed by flushTerminals when the call is settled.
        call.logicalEnd.await()
      }
    } catch (e: Exception) {
      CommandRejection.from(e).outcome
    }

  internal suspend fun notificationCommand(id: String, action: SystemCommandAction) =
    systemCommand(
      id,
      action,
      SystemCommandSource.NOTIFICATION,
      action != SystemCommandAction.ANSWER,
    ) {
      when (action) {
        SystemCommandAction.ANSWER -> answer(id)
        SystemCommandAction.HANGUP -> hangup(id, null)
        SystemCommandAction.DECLINE -> decline(id, null)
        SystemCommandAction.OPEN -> open(id)
        else -> throw IllegalArgumentException("unknown_conversation_action")
      }
    }
}
