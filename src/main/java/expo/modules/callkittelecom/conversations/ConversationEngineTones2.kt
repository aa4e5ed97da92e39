package expo.modules.callkittelecom.conversations

/**
 * The state is checked before the tones start, and again once they were sent, so tones on a call
 * that ended meanwhile still report the error.
 */
internal suspend fun ConversationEngine.Call.tones(digits: String) {
    tonesRequireActive()
    (media ?: throw IllegalStateException("invalid_arguments")).playTones(digits)
    tonesRequireActive()
}
