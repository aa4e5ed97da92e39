/*
 * Passes the stored call id to the engine's answerFromSystem when invoked.
 */
package expo.modules.callkittelecom.conversations

internal class AnswerAction(
  private val engine: ConversationEngine,
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    engine.answerFromSystem(id)
  }
}
