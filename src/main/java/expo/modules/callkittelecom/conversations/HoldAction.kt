/*
 * Puts one call on hold through the engine as a system-originated request.
 */
package expo.modules.callkittelecom.conversations

internal class HoldAction(private val engine: ConversationEngine, private val id: String) {
  suspend operator fun invoke() = engine.hold(id, true, NativeActionOrigin.SYSTEM)
}
