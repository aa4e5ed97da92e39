/*
 * Waits out the ring deadline, then ends a call that never connected as unanswered.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.delay

internal class AdmitRingDeadline(private val incoming: Boolean, private val engine: ConversationEngine, private val call: ConversationEngine.Call, private val id: String) {
  suspend operator fun invoke() {
    // Incoming calls await the engine's shared deadline; outgoing calls delay the metadata timeout
    // in seconds, which defaults to 60 and is floored at 1, so 0 gives 1,000 ms.
    if (incoming) engine.incomingRingDeadline.await(call.expiresAtMillis, engine.incomingTimeoutMillis)
    else delay((engine.metadata?.getInt("ExpoCallKitTelecomOutgoingCallTimeout", 60) ?: 60).coerceAtLeast(1) * 1_000L)
    // Ends the call as unanswered if it is still registered and never connected.
    if (engine.calls[id] === call && call.state["connectedAt"] == null) {
      if (incoming) call.ringExpired = true
      engine.terminateLater(id, "unanswered")
    }
  }
}
