/*
 * Waits for the call to become ready. If it is still live and not held, it signals that the audio
 * wait started, tells the media owner the call was answered and publishes.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException

internal suspend fun ConversationEngine.runSupplyMedia(call: ConversationEngine.Call, owner: NativeMediaOwner, id: String) {
    try {
        call.ready.await()
        if (live(call) &&
            call.state["status"] != "held"
        ) {
            if (call.state["connectedAt"] == null) {
                call.state["status"] = "connecting"
            }
            signal(call, NativeMediaStage.AUDIO_WAIT_STARTED)
            owner.answered()
            publish()
        }
    } catch (error: Exception) {
        // Cancellation is not treated as a failure, but other errors end a still-live call as a
        // media failure.
        if (error !is CancellationException && live(call)) {
            terminateLater(id, "failed", EndedFailure.MEDIA)
        }
    }
}
