package expo.modules.callkittelecom.conversations

/**
 * Callback that reports each observed mute value as a core mute media stage signal.
 */
internal class AdmitMuteSignal(
    private val engine: ConversationEngine,
    private val call: ConversationEngine.Call,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(muted: Boolean) {
        // Muted is sent as a number, so true becomes muted=1 and false muted=0.
        engine.signal(call, NativeMediaStage.CORE_MUTE_OBSERVED, mapOf("muted" to if (muted) 1L else 0L))
    }
}
