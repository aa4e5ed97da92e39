/*
 * Calls the engine's publish step and can be passed as a plain () -> Unit callback.
 */
package expo.modules.callkittelecom.conversations

internal class PublishAction(private val engine: ConversationEngine) : () -> Unit {
  override fun invoke() {
    engine.publish()
  }
}
