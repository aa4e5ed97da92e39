package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that forwards mute changes as core commands while the call is live and the value differs from its state.
 */
internal class AdmitMuteCollector(
    private val engine: ConversationEngine,
    private val call: ConversationEngine.Call,
    private val id: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!engine.live(call)) return
        val current = call.state["isMuted"] as? Boolean
        // Values equal to isMuted are dropped; a missing or non-Boolean entry reads as null and
        // never matches.
        if (current == value) return
        try {
            engine.coreCommand(id, NativePerformedAction.Mute(value), AdmitMuteApply(engine, id, value))
        } catch (error: Exception) {
            // Cancellation is rethrown without recording a media failure.
            if (error is CancellationException) throw error
            if (engine.live(call)) call.failure = EndedFailure.MEDIA
            throw error
        }
    }
}
