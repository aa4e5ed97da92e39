package expo.modules.callkittelecom.conversations

/**
 * Throws unless media is active and the call is live and ACTIVE, stopping any playing tones first.
 */
internal fun ConversationEngine.Call.tonesRequireActive() {
    if (media?.active == true && live && phase == NativeConversationPhase.ACTIVE) return
    media?.stopTones()
    throw IllegalStateException(Errors.InvalidArguments)
}

private class ConversationEngineTones3(
    private val engine: ConversationEngine,
) : () -> Unit {
    override fun invoke() {
        engine.publish()
    }
}
