package expo.modules.callkittelecom.conversations

/**
 * The caller checks the state before the tones start (ConversationEngine.tones); the check after
 * them reports a call that ended or went on hold while they played.
 */
internal suspend fun ConversationEngine.Call.tones(digits: String) {
    (media ?: throw IllegalStateException("invalid_arguments")).playTones(digits)
    tonesRequireActive()
}

/**
 * Throws unless the call is still active, not held and not ended once its tones were sent.
 */
internal fun ConversationEngine.Call.tonesRequireActive() {
    if (active && !terminal && state["status"] != "held") return
    throw IllegalStateException("invalid_arguments")
}
