package expo.modules.callkittelecom.conversations

internal class HoldAction(
  private val engine: ConversationEngine,
  private val id: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Sends a SYSTEM-origin hold for id, passing false to engine.hold.
    engine.hold(id, false, NativeActionOrigin.SYSTEM)
  }
}
