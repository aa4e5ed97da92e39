package expo.modules.callkittelecom.conversations

/**
 * Lets publish be passed where a plain () -> Unit is expected.
 */
internal class PublishAction(private val engine: ConversationEngine) : () -> Unit {
  override fun invoke() {
    engine.publish()
  }
}
