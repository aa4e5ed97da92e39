package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

import kotlinx.coroutines.flow.onEach

/**
 * Coroutine that signals OS mute state changes and applies the resulting core mute changes.
 */
internal class AdmitMuteWatch(
    private val controls: CallControlScope,
    private val engine: ConversationEngine,
    private val call: ConversationEngine.Call,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Every OS value is signalled first; only what coreMuteChanges passes reaches the
        // collector.
        controls.isMuted
            .onEach(AdmitMuteSignal(engine, call))
            .coreMuteChanges()
            .collect(AdmitMuteCollector(engine, call, id))
    }
}
