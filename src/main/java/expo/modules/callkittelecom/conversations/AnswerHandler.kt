/*
 * Issues an Answer core command for one call, ignoring the Int it receives.
 */
package expo.modules.callkittelecom.conversations

internal class AnswerHandler(
  private val engine: ConversationEngine,
  private val id: String,
  private val call: ConversationEngine.Call,
) : suspend (Int) -> Unit {
  override suspend fun invoke(value: Int) {
    // Does nothing if the id now maps to another call object or to none.
    if (engine.calls[id] == call) {
      engine.coreCommand(id, NativePerformedAction.Answer, AnswerAction(engine, id))
    }
  }
}
