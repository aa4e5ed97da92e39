/*
 * A no-argument callback that makes the engine publish on every invocation.
 */
package expo.modules.callkittelecom.conversations

internal class NativePublishCallback(private val engine: ConversationEngine) : () -> Unit {
  override fun invoke() {
    engine.publish()
  }
}
