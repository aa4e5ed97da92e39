package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

/**
 * Coroutine that collects platform call type changes for the call.
 */
internal class AdmitCallTypeWatch(
    private val controls: CallControlScope,
    private val engine: ConversationEngine,
    private val call: ConversationEngine.Call,
) {
    /**
     * Suspends while callTypeFlow emits; an exception ends up in AdmitWatchers' failure
     * handler.
     */
    suspend operator fun invoke() {
        controls.callTypeFlow().collect(AdmitVideoCollector(engine, call))
    }
}
