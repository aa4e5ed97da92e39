package expo.modules.callkittelecom.conversations

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class ConversationEngine(context: Context) {
  private val context: Context = context.applicationContext
  /**
   * SupervisorJob keeps one failed child job from cancelling the others.
   */
  private val jobs: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private lateinit var emit: (String, Map<String, Any?>) -> Unit
  private val telecomRegistration = ConversationTelecomRegistration(this::publish)
  private val identities = NativeIdentityReservations(nativeMediaVideoContact())
  private lateinit var nativeMedia: AndroidNativeMedia
  internal val calls: LinkedHashMap<String, Call> = LinkedHashMap()
  private val endedVideoIds: LinkedHashSet<String> = LinkedHashSet()
  internal val removals: LinkedHashSet<Call> = LinkedHashSet()
  private val admissions: LinkedHashSet<Call> = LinkedHashSet()
  private var platformRemovalDeadlineMillis: Long
  private var platformRemovalNowMillis: () -> Long
  private lateinit var capabilities: ConversationCapabilities
  private val actions: StartPlacementCoordinator = StartPlacementCoordinator()
  private val audio: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private enum class Placement {
    PENDING,
    SUCCEEDED,
    FAILED,
  }

  suspend fun start(options: Map<String, Any?>): String {
    @Suppress("UNCHECKED_CAST")
    val member = options["to"] as? Map<String, Any?> ?: error("invalid_arguments")
    require(!(member["id"] as? String).isNullOrBlank()) { "invalid_arguments" }
    val id = options["id"] as? String ?: error("invalid_arguments")
    val reservation = identities.reserve(id, NativeCallDirection.OUTGOING)
    val current = create(reservation, member, options["video"] == true, null)
    current.placement = Placement.PENDING
    try {
      val connectionReport = actions.place(id, current.state.toMap())
      // The call may have ended while placement was suspended, so liveness is checked again before
      // marking success.
      requireLive(current)
      current.placement = Placement.SUCCEEDED
      // Passing existing reuses the Call made above; calling create again would replace the entry
      // and flag the old one as reused.
      add(id, member, options["video"] == true, null, reservation = reservation, existing = current)
      requireLive(current)
      NativeActionReceipt(id, NativeActionOrigin.APP, NativePerformedAction.Start).perform({}, ::publish, emit)
      // A null report means no connection state is known yet, so no connected or connecting event
      // is sent.
      if (connectionReport == null) return id
      report(
        id,
        mapOf("type" to if (connectionReport == PlacementConnectionReport.CONNECTED) "connected" else "connecting"),
      )
      return id
    } catch (error: Exception) {
      current.placement = Placement.FAILED
      // NonCancellable lets the teardown finish even when the error is a cancellation of this
      // coroutine; the original error is rethrown afterwards.
      withContext(NonCancellable) {
        // Only tear down when this attempt still owns the identifier.
        if (calls[id] !== current || !identities.isCurrent(reservation) || current.localEndPending) {
          return@withContext
        }
        current.failure = EndedFailure.ofHandler(error)
        if (current.admitted) {
          // runCatching keeps a failing finish from skipping the terminal step or replacing the
          // original error.
          runCatching { finish(id, "failed", current.failure) }
        }
        // Checked again because finish suspends, and the entry for this id may have been replaced
        // or removed meanwhile.
        if (calls[id] === current) {
          terminal(id, "failed")
        }
      }
      throw error
    }
  }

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
    // A call counts as incoming exactly when a payload is given.
    val incoming = payload != null
    val item = existing ?: create(reservation, member, video, payload)
    item.incoming = incomingOwnership
    // Outgoing calls need no answer, so they are permitted at once.
    if (!incoming) item.permitted.complete(true)
    return admit(id, item, member, video, incoming, address)
  }

  private fun create(
    reservation: NativeIdentityReservations.Reservation,
    member: Map<String, Any?>,
    video: Boolean,
    payload: Map<String, Any?>?,
  ): Call {
    val id = reservation.id
    endedVideoIds.remove(id)
    (removals + admissions).filter { it.reservation.id == id }.forEach { it.removalIdReused = true }
    val incoming = payload != null
    val callCapabilities = capabilities.copy(
      mediaConnectionReady = nativeMedia == AndroidNativeMedia.LIVEKIT,
      videoRegistered = telecomRegistration.supportsVideo(Build.VERSION.SDK_INT),
    )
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
    // Any Number is truncated to Long; a missing or non-numeric value leaves no expiry.
    return Call(state, reservation, callCapabilities, (payload?.get("expiresAtMillis") as? Number)?.toLong()).also { item ->
      item.disconnect = CoreCallDisconnect(jobs, platformRemovalDeadlineMillis, nowMillis = platformRemovalNowMillis)
      // Incoming calls start hidden; outgoing calls are visible at once.
      item.visible = !incoming
      calls[id] = item
      item.video = ConversationVideo(
        video = video,
        canUseNow = {
          if (item.terminal || item.ending || item.localEndPending) {
            throw IllegalStateException("invalid_arguments")
          }
          requireLive(item)
        },
        supportsInPlaceUpgrade = callCapabilities::videoUpgradeAvailable,
        publish = { value, source ->
          item.state["isVideo"] = value
          publish()
          emit("conversationEvent", mapOf("type" to "videoChanged", "payload" to mapOf(
            "conversationId" to id,
            "isVideo" to value,
            "source" to source.wire,
          )))
        },
      )
      item.audio = NativeAudioLifecycle({ canUseAudio(item) }, audio::getMode) { event ->
        emit("conversationEvent", mapOf(
          "type" to "audioChanged",
          "payload" to mapOf("conversationId" to id, "audio" to event.wire),
        ))
      }
      payload?.let { prepareMedia(id, it, prewarm = false) }
    }
  }

  companion object {
    @Volatile private var instance: ConversationEngine? = null
    fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
      instance ?: ConversationEngine(context.applicationContext).also { instance = it }
    }
  }
}
