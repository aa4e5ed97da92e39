package expo.modules.callkittelecom.conversations

/**
 * Tones start before the state check, so tones begun on a call that ended meanwhile get stopped
 * there.
 */
internal suspend fun ConversationEngine.Call.tones(digits: String) {
    (media ?: throw IllegalStateException("invalid_arguments")).playTones(digits)
    tonesRequireActive()
}
