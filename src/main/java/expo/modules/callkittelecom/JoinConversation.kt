/*
 * Joins the conversation with the given id by suspending on the engine's join.
 */
package expo.modules.callkittelecom

internal class JoinConversation(private val module: ExpoCallKitTelecomModule, private val id: String) {
  suspend fun run() { module.engine.join(id) }
}
