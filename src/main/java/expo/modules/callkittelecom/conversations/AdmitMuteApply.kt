package expo.modules.callkittelecom.conversations

/**
 * Callback that applies a mute change from Telecom with the system origin.
 */
internal class AdmitMuteApply(
    private val engine: ConversationEngine,
    private val id: String,
    private val muted: Boolean,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // SYSTEM origin because this value came from Telecom's mute flow.
        engine.mute(id, muted, NativeActionOrigin.SYSTEM)
    }
}
