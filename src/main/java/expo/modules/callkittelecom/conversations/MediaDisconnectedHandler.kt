/*
 * Callback bound to one engine, call id and call that forwards each media disconnection, with
 * them, to ConversationEngine.prepareMediaDisconnected.
 */
package expo.modules.callkittelecom.conversations

internal class MediaDisconnectedHandler(
  private val engine: ConversationEngine,
  private val id: String,
  private val call: ConversationEngine.Call,
) : (NativeMediaDisconnection) -> Unit {
  override fun invoke(disconnection: NativeMediaDisconnection) {
    ConversationEngine.prepareMediaDisconnected(engine, id, call, disconnection)
  }
}
