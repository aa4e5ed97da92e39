package expo.modules.callkittelecom.conversations

import android.content.Context
import android.media.AudioManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ConversationEngine(
  val context: Context,
  private val jobs: CoroutineScope,
  private val identities: NativeIdentityReservations,
  private val audio: AudioManager,
  private val calls: LinkedHashMap<String, Call>
) {
  // Carries the rejection of a refused command back to the coroutine that issued it.
  private class CommandOutcomeCapture : AbstractCoroutineContextElement(Key) {
    /**
     * Stays null unless a refused command records its rejection here.
     */
    var rejection: ConversationFailure? = null

    companion object Key : CoroutineContext.Key<CommandOutcomeCapture>
  }

  // Records a receipt for a native action, lets the receipt decide on it and then applies
  // the action's effect to the call.
  private suspend fun native(
    id: String,
    action: NativePerformedAction,
    origin: NativeActionOrigin,
    request: (suspend () -> Unit)?,
  ) {
    // Records the REQUESTED control point before any receipt exists or the decision is made.
    val call = call(id)
    observeControl(id, action, origin, NativeControlPoint.REQUESTED)
    val serverCallId = call.state["payload"].let { it as? Map<*, *> }?.get("serverCallId") as? String
    // A receipt already held for this action is shared, so repeat requests follow one decision.
    // Hold and Mute get a fresh revision as their generation, and every other action uses 0.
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
        call.receipts[action] = it
        if (action == NativePerformedAction.Answer) signal(call, NativeMediaStage.ANSWER_REQUESTED)
      }
    }
    // Each retain is paired with the release in finally. The receipt is removed only when the last
    // holder releases it and it is still the one registered.
    receipt.retain()
    // End is marked pending and the timeout cancelled before deciding, so the call is treated as
    // ending while the decision is awaited.
    if (action == NativePerformedAction.End) {
      call.localEndOrigin = origin
      call.localEndPending = true
      call.timeout?.cancel()
      refreshProximity()
    }
    try {
      val result = receipt.decide(ConversationActionDecision(jobs, { stage, reason -> signal(call, stage, reason) }))
      if (receipt.completedRemotely) return
      if (result is ConversationActionResult.Refuse) {
        // The rejection is captured even when it is not thrown, so the issuing coroutine can still
        // see the refusal.
        coroutineContext[CommandOutcomeCapture]?.rejection = receipt.rejection()
      }
      val refusable = receipt.conversationAction?.let { canRefuse(it, origin.wireValue) } == true
      if (result is ConversationActionResult.Refuse && refusable) {
        // Under NonCancellable, a refused Answer still ends a live call as NOT_PLACED even if the
        // caller is cancelled.
        if (action == NativePerformedAction.Answer) withContext(NonCancellable) { if (live(call)) finish(id, validEndReason(result), EndedFailure.NOT_PLACED) }
        throw receipt.rejection()
      }
      if (!nativeLatest(action, receipt, call)) {
        return
      }
      // A refused app End that cannot be refused still ends the call, then throws its rejection
      // afterwards.
      val endRejection = if (action == NativePerformedAction.End && origin == NativeActionOrigin.APP && result is ConversationActionResult.Refuse) {
        receipt.rejection()
      } else {
        null
      }
      if (action == NativePerformedAction.End && call.terminal) {
        endRejection?.also { throw it }
        return
      }
      if (result is ConversationActionResult.Refuse && origin == NativeActionOrigin.SYSTEM && (action is NativePerformedAction.Hold || action is NativePerformedAction.Mute)) receipt.observedFromSystem()
      if (action != NativePerformedAction.End) requireLive(call)
      request?.invoke()
      if (action is NativePerformedAction.Hold && request != null) observeControl(id, action, origin, NativeControlPoint.PLATFORM_ACKNOWLEDGED)
      if (!nativeLatest(action, receipt, call)) return
      // The effect runs only while this receipt is still the latest for its action.
      receipt.performWhile({ nativeLatest(action, receipt, call) }, {
        check(calls[id] === call && identities.isCurrent(call.reservation) && call.incoming?.intent == null) { "unknown_conversation" }
        if (action != NativePerformedAction.End) requireLive(call) else { check(!call.nonActionEnd && (!call.terminal || call.holdingTerminal)) { "unknown_conversation" } }
        when (action) {
          NativePerformedAction.Answer -> {
            call.active = true
            joined(id, (result as? ConversationActionResult.Proceed)?.media)
          }
          NativePerformedAction.End -> terminal(id, "local", false)
          is NativePerformedAction.Hold -> {
            call.active = !action.held
            // Unholding a call that never connected returns it to "connecting", not connected.
            if (action.held || call.state["connectedAt"] == null) {
              call.state["status"] = if (action.held) "held" else "connecting"
            } else {
              markConnected(call)
            }
            if (!action.held) {
              call.media?.resume() ?: call.audio.coreActivated()
              refreshRoutes()
            } else {
              call.audio.inactive()
              publish()
              call.media?.pause()
              refreshRoutes()
            }
          }
          is NativePerformedAction.Mute -> {
            if (action.muted) {
              call.media?.mute()
            } else if (canUseAudio(call)) {
              call.media?.unmute()
            } else {
              call.media?.clearMute()
            }
            requireLive(call)
            // A newer mute request may have superseded this one, so the platform microphone is
            // left alone.
            if (!nativeLatest(action, receipt, call)) return@performWhile
            // The system microphone is set only for app-origin requests while the call can use
            // audio.
            if (canUseAudio(call) && origin == NativeActionOrigin.APP) audio.setMicrophoneMute(action.muted)
            if (canUseAudio(call) && origin == NativeActionOrigin.APP) observeControl(id, action, origin, NativeControlPoint.PLATFORM_ACKNOWLEDGED)
            call.state["isMuted"] = action.muted
          }
          NativePerformedAction.Start, is NativePerformedAction.Tones -> error("invalid_arguments")
        }
      }, { publish() }) { callId, media ->
        if (action == NativePerformedAction.Answer && live(call)) joined(callId, media)
      }
      observeControl(id, action, origin, NativeControlPoint.COMPLETED)
      endRejection?.also { throw it }
    } finally {
      val remaining = receipt.release()
      if (remaining == 0 && call.receipts[action] === receipt) call.receipts.remove(action)
      if (action == NativePerformedAction.End && remaining == 0) call.localEndPending = false
      if (action == NativePerformedAction.End && call.holdingTerminal) {
        call.holdingTerminal = false
        publish()
      }
    }
  }
}
