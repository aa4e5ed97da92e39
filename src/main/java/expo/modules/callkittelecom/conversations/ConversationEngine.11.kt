package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt of the class ConversationEngine. It holds the call-control part:
// reconciling a platform call, holding, muting, switching video and restoring the video receiver.
// Members used here but declared elsewhere in the class:
//   private fun call(id: String): Call
//   fun live(current: Call): Boolean
//   fun requireLive(current: Call)
//   suspend fun control(id: String): CallControlScope
//   fun checked(result: CallControlResult)
//   private suspend fun native_(id: String, action: NativePerformedAction, origin: NativeActionOrigin, request: (suspend () -> Unit)? = null)
//   suspend fun completePendingLocalEnd(id: String, current: Call): Boolean
//   fun completeLateRemoval(current: Call)
//   class Call
class ConversationEngine(
  private val jobs: CoroutineScope) {
  internal val calls = LinkedHashMap<String, Call>()
  private val endedVideoIds = LinkedHashSet<String>()
  internal val removals = LinkedHashSet<Call>()

  internal suspend fun reconcilePlatformCall(id: String): PlatformCallReconcileOutcome {
    // A tracked call counts only once its end has begun; an untracked id falls back to a call awaiting removal.
    val call = calls[id]?.takeIf { it.disconnect.started || it.localEndPending }
      ?: if (id in calls) null else removals.lastOrNull { it.reservation.id == id }
    if (call == null) return PlatformCallReconcileOutcome.NO_SUCH_CALL
    // A call whose end is only pending locally has no platform call to reconcile until its
    // controls exist, so it stays tracked.
    if (!call.disconnect.started) {
      if (call.controls == null) return PlatformCallReconcileOutcome.STILL_REMAINING
      completePendingLocalEnd(id, call)
    }
    // If the disconnect has not finished reconciling, the call is reported as still remaining and
    // nothing is removed.
    if (!call.disconnect.reconcile()) return PlatformCallReconcileOutcome.STILL_REMAINING
    if (call.removalDeadlineExpired) completeLateRemoval(call)
    return PlatformCallReconcileOutcome.REMOVED
  }

  internal suspend fun hold(id: String, held: Boolean, origin: NativeActionOrigin = NativeActionOrigin.APP) {
    val call = call(id)
    requireLive(call)
    call.capabilities.requireHold()
    val currentHeld = call.state["status"] == "held"
    // Even when the state already matches, a request still goes through while a Hold receipt is
    // outstanding.
    if (currentHeld == held && call.receipts.keys.none { it is NativePerformedAction.Hold }) return
    // The app may not hold an outgoing call before it has connected.
    if (origin == NativeActionOrigin.APP && call.reservation.direction == NativeCallDirection.OUTGOING && call.state["connectedAt"] == null) error("invalid_arguments")
    // Only app-initiated holds ask the platform to change state; a system-originated hold is just
    // recorded.
    native_(id, NativePerformedAction.Hold(held), origin, request = if (origin == NativeActionOrigin.APP) {
      { checked(if (held) control(id).setInactive() else control(id).setActive()) }
    } else null)
  }

  internal suspend fun mute(id: String, muted: Boolean, origin: NativeActionOrigin = NativeActionOrigin.APP) {
    val call = call(id)
    requireLive(call)
    if (call.state["isMuted"] == muted && call.receipts.keys.none { it is NativePerformedAction.Mute }) return
    native_(id, NativePerformedAction.Mute(muted), origin)
  }

  internal suspend fun setVideo(id: String, enabled: Boolean, source: VideoChangeSource = VideoChangeSource.APP) {
    val call = calls[id]
    // An id of an ended video call is reported as invalid arguments, not as an unknown
    // conversation.
    if (call == null) error(if (id in endedVideoIds) "invalid_arguments" else "unknown_conversation")
    call.video.set(
      enabled = enabled,
      source = source,
      request = { checked(control(id).requestCallType(if (enabled) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)) },
      restoreAudio = { restoreVideoReceiver(call, control(id)) })
  }

  // Moves audio from the speaker back to the earpiece once video is off, unless a headset or Bluetooth device is present.
  suspend fun restoreVideoReceiver(
    current: Call,
    controls: CallControlScope) {
    if (!live(current) || current.video.isVideo || current.endpoint?.type != CallEndpointCompat.TYPE_SPEAKER) return
    if (current.endpoints.any { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET || it.type == CallEndpointCompat.TYPE_BLUETOOTH }) return
    checked(controls.requestEndpointChange(current.endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE } ?: return))
  }

  fun restoreVideoReceiverLater(current: Call) {
    jobs.launch {
      try {
        // Liveness is checked again inside the job because the call may end before the job runs.
        if (live(current)) current.video.restoreFromSystem { restoreVideoReceiver(current, control(current.reservation.id)) }
      } catch (cancellation: CancellationException) {
        throw cancellation
      } catch (ignored: Exception) {
        // Restoring the receiver is best-effort.
      }
    }
  }
}
