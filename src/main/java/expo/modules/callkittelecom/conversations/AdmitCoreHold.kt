package expo.modules.callkittelecom.conversations

/**
 * Sends a core hold and passes a system-origin hold as coreCommand's lambda.
 */
internal class AdmitCoreHold(private val engine: ConversationEngine, private val id: String, private val call: ConversationEngine.Call) {
  // Only holds the call if it is still the one registered under this id.
  suspend operator fun invoke() { if (engine.calls[id] === call) engine.coreCommand(id, NativePerformedAction.Hold(true)) { HoldAction(engine, id)() } }
}
