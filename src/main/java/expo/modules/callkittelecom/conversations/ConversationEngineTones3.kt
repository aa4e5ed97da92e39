package expo.modules.callkittelecom.conversations

/**
 * Throws unless the call is still active, not held and not ended once its tones were sent.
 */
internal fun ConversationEngine.Call.tonesRequireActive() {
    if (active && !terminal && state["status"] != "held") return
    throw IllegalStateException("invalid_arguments")
}

private class ConversationEngineTones3(
    private val engine: ConversationEngine,
) : () -> Unit {
    override fun invoke() {
        engine.publish()
    }
}
