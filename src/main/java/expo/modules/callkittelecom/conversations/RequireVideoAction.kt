/*
 * Callback that calls capabilities.requireVideo() on each invocation.
 */
package expo.modules.callkittelecom.conversations

internal class RequireVideoAction(private val capabilities: ConversationCapabilities) : () -> Unit {
  override fun invoke() {
    capabilities.requireVideo()
  }
}
