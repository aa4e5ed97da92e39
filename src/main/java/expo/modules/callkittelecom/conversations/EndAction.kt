/*
 * Reports a system-originated End for one call id to the engine's native handler.
 */
package expo.modules.callkittelecom.conversations

internal class EndAction(
  private val engine: ConversationEngine,
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    engine.native(id, NativePerformedAction.End, NativeActionOrigin.SYSTEM)
  }
}
