/*
 * Takes one call off hold through the engine as a system-originated request.
 */
package expo.modules.callkittelecom.conversations

internal class UnholdAction(
  private val engine: ConversationEngine,
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    engine.hold(id, false, NativeActionOrigin.SYSTEM)
  }
}
