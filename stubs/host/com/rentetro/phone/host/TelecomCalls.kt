// Stand-in for Android's Telecom service (see README): Robolectric's TelecomManager has no
// transactional calls (TelecomManager.addCall, API 34), which core-telecom uses for self-managed
// calls. This one keeps each added call with its state, hands the app a CallControl whose requests
// it applies and confirms, reports an earpiece and a speaker as the call's endpoints, and lets the
// host act as the system does (answer, disconnect, hold, unhold, mute, route).
package com.rentetro.phone.host

import android.os.OutcomeReceiver
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

@Implements(TelecomManager::class)
class ShadowTelecomCalls : ShadowTelecomManager() {
  @Implementation(minSdk = 34)
  protected fun addCall(
    attributes: CallAttributes,
    executor: Executor,
    pendingControl: OutcomeReceiver<CallControl, CallException>,
    handshakes: CallControlCallback,
    events: CallEventCallback,
  ) {
    val call = TelecomCall(attributes, executor, handshakes, events)
    calls += call
    executor.execute {
      pendingControl.onResult(CallControl(call.id, call))
      events.onAvailableCallEndpointsChanged(ENDPOINTS)
      events.onCallEndpointChanged(ENDPOINTS.first())
      events.onMuteStateChanged(false)
    }
  }

  companion object {
    /** The calls Telecom holds, oldest first; a disconnected call leaves the list. */
    val calls = CopyOnWriteArrayList<TelecomCall>()

    val ENDPOINTS = listOf(
      CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE),
      CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER),
    )
  }
}

/** One call in the Telecom stand-in; its state is "ringing", "dialing", "active", "inactive" or "disconnected". */
class TelecomCall internal constructor(
  val attributes: CallAttributes,
  private val executor: Executor,
  private val handshakes: CallControlCallback,
  private val events: CallEventCallback,
) : ICallControl.Stub() {
  val id: String = UUID.randomUUID().toString()
  @Volatile var state = if (attributes.direction == CallAttributes.DIRECTION_INCOMING) "ringing" else "dialing"
    private set
  @Volatile var disconnectCause: DisconnectCause? = null
    private set
  @Volatile var muted = false
    private set
  @Volatile var endpoint: CallEndpoint = ShadowTelecomCalls.ENDPOINTS.first()
    private set
  /** Set by the host for a system that can't remove the call yet: the app's disconnects fail. */
  @Volatile var refuseDisconnect = false

  private fun done(receiver: ResultReceiver, change: () -> Unit) {
    if (state == "disconnected") return receiver.send(CallException.CODE_CALL_IS_NOT_BEING_TRACKED, null)
    change()
    receiver.send(0, null)
  }

  override fun setActive(callId: String, receiver: ResultReceiver) = done(receiver) { state = "active" }

  override fun answer(videoState: Int, callId: String, receiver: ResultReceiver) = done(receiver) { state = "active" }

  override fun setInactive(callId: String, receiver: ResultReceiver) = done(receiver) { state = "inactive" }

  override fun disconnect(callId: String, cause: DisconnectCause, receiver: ResultReceiver) =
    if (refuseDisconnect) receiver.send(CallException.CODE_ERROR_UNKNOWN, null)
    else done(receiver) {
      state = "disconnected"
      disconnectCause = cause
      ShadowTelecomCalls.calls.remove(this)
    }

  override fun startCallStreaming(callId: String, receiver: ResultReceiver) =
    receiver.send(CallException.CODE_ERROR_UNKNOWN, null)

  override fun requestCallEndpointChange(endpoint: CallEndpoint, receiver: ResultReceiver) = done(receiver) {
    this.endpoint = endpoint
    executor.execute { events.onCallEndpointChanged(endpoint) }
  }

  override fun setMuteState(muted: Boolean, receiver: ResultReceiver) = done(receiver) {
    this.muted = muted
    executor.execute { events.onMuteStateChanged(muted) }
  }

  override fun requestVideoState(videoState: Int, callId: String, receiver: ResultReceiver) = done(receiver) {
    executor.execute { events.onVideoStateChanged(videoState) }
  }

  override fun sendEvent(callId: String, event: String, extras: android.os.Bundle) = Unit

  /** The system's own requests, as the user would make them from its call screens. */
  fun systemAnswer() = executor.execute { handshakes.onAnswer(attributes.callType) { if (it) state = "active" } }

  fun systemDisconnect(cause: DisconnectCause) = executor.execute {
    handshakes.onDisconnect(cause) {
      state = "disconnected"
      disconnectCause = cause
      ShadowTelecomCalls.calls.remove(this)
    }
  }

  fun systemHold() = executor.execute { handshakes.onSetInactive { if (it) state = "inactive" } }

  fun systemUnhold() = executor.execute { handshakes.onSetActive { if (it) state = "active" } }

  fun systemMute(muted: Boolean) = executor.execute { this.muted = muted; events.onMuteStateChanged(muted) }

  fun systemEndpoint(name: String) = executor.execute {
    endpoint = ShadowTelecomCalls.ENDPOINTS.single { it.endpointName == name }
    events.onCallEndpointChanged(endpoint)
  }
}
