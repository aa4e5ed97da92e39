/*
 * A no-argument callback that makes the engine publish on every invocation.
 */
package expo.modules.callkittelecom.conversations

internal class CompletePendingLocalEndPublish(private val engine: ConversationEngine) : () -> Unit {
  override fun invoke() {
    engine.publish()
  }
}
