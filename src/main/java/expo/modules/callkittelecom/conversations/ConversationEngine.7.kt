package expo.modules.callkittelecom.conversations

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ConversationEngine(
  val context: Context,
  val jobs: CoroutineScope,
  private var emit: (String, Map<String, Any?>) -> Unit,
  private val identities: NativeIdentityReservations,
  private val endedIntake: NativeEndedIntake,
) {
  internal companion object {
    fun audioEvent(engine: ConversationEngine, call: Call, conversationId: String, event: NativeAudioEvent) {
      val payloadName = when (event) {
        NativeAudioEvent.ACTIVATED -> "audioActivated"
        NativeAudioEvent.DEACTIVATED -> "audioDeactivated"
        NativeAudioEvent.ACTIVATION_MISSING -> "audioActivationMissing"
      }
      if (event == NativeAudioEvent.ACTIVATED) {
        engine.signal(call, NativeMediaStage.AUDIO_MODE_READY)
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
      // Sent for every audio event, after any media stage signals.
      engine.emit(
        "conversationEvent",
        mapOf(
          "type" to payloadName,
          "payload" to mapOf("conversationId" to conversationId),
        ),
      )
    }
  }

  private val telecom = CallsManager(context)
  private var startingEndpoints: List<CallEndpointCompat> = emptyList()
  private val calls = LinkedHashMap<String, Call>()
  private val admissions = LinkedHashSet<Call>()
  private var nativeMedia: AndroidNativeMedia? = null
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private suspend fun admit(
    conversationId: String,
    call: Call,
    recipient: Map<String, Any?>,
    isVideo: Boolean,
    isIncoming: Boolean,
    providedContactUri: Uri?,
  ): Call {
    // Phone number wins over email, and email over id.
    val target = (recipient["phoneNumber"] ?: recipient["email"] ?: recipient["id"]).toString()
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
    // Tracked before launching so the finally block's removal always pairs with this add.
    admissions.add(call)
    call.job = jobs.launch {
      try {
        signal(call, NativeMediaStage.CORE_ADD_REQUESTED)
        coreAdmission.add(
          attributes = attributes,
          callbacks = CoreCallCallbacks(
            { _ -> coreEventOne(conversationId, call) },
            { _ -> coreEventTwo(conversationId, call) },
            { coreEventThree(call, conversationId) },
            { coreEventFour(conversationId, call) },
          ),
        ) { controls ->
          if (calls[conversationId] !== call ||
            !identities.isCurrent(call.reservation) ||
            call.terminal
          ) {
            // The call was replaced, its reservation is no longer current, or it already ended, so
            // it is not marked admitted. Starting undispatched runs deferredAdmit inside this
            // callback before it returns.
            controls.launch(start = CoroutineStart.UNDISPATCHED) { deferredAdmit(call, controls) }
            return@add
          }
          call.admitted = true
          call.incoming?.let(endedIntake::admitted)
          signal(call, NativeMediaStage.CORE_ADMITTED)
          signal(call, NativeMediaStage.REPORTED)
          publish()
          if (!isIncoming) {
            ConversationService.show(context, conversationId, publicState(conversationId, call))
          }
          call.timeout = jobs.launch {
            awaitTimeout(isIncoming, call, conversationId)
          }
          call.collectors = jobs.launch {
            collectEvents(call, conversationId, controls)
          }
          call.controls = controls
          // Completed last so the caller waiting in admit only gets the controls after the
          // timeout, collectors and controls are in place.
          call.ready.complete(controls)
        }
      } catch (error: Exception) {
        call.ready.completeExceptionally(error)
      } finally {
        // Collectors stop before release. Release runs non-cancellable, so it still finishes when
        // this coroutine was cancelled.
        call.collectors?.cancel()
        withContext(NonCancellable) { call.release() }
        // Keep the model authoritative even if the admission coroutine is cancelled.
        if (calls[conversationId] === call) {
          // An admitted call that ends with no end reason is recorded as a framework reset, but an
          // earlier failure is kept.
          if (call.admitted && call.state["endReason"] == null) {
            call.failure = call.failure ?: EndedFailure.FRAMEWORK_RESET
          }
          // A call with no end reason is ended as "failed".
          val reason = (call.state["endReason"] as? String) ?: "failed"
          // True unless the receipts show a performed End action, or when the end was flagged as
          // not coming from an action.
          terminal(conversationId, reason, call.nonActionEnd || NativePerformedAction.End !in call.receipts)
        }
        admissions.remove(call)
      }
    }
    try {
      // Admission is bounded to 6 seconds. On timeout or failure the job is cancelled unless the
      // call already ended, and its finally block then ends the call.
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

}
