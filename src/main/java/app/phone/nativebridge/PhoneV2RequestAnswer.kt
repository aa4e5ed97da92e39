package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationCommandOutcome

/** Tracks whether a request has already been answered. */
internal class PhoneV2RequestAnswer {
  var answered = false
    private set

  /**
   * Only the first call runs; the flag is set first, so a throwing or reentrant response still
   * counts as answered.
   */
  fun respondOnce(response: () -> Unit) {
    if (answered) return
    answered = true
    response()
  }

  /**
   * Marks the request answered before the command suspends, and restores the
   * previous state if the command fails.
   */
  suspend fun declineToAssistant(command: suspend () -> ConversationCommandOutcome) {
    // Does not check answered; while the command suspends, respondOnce is skipped.
    val wasAnswered = answered
    answered = true
    try {
      command().requirePerformed()
    } catch (error: Exception) {
      answered = wasAnswered
      throw error
    }
  }
}
