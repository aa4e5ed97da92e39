/*
 * Starts a conversation from an options map and returns the engine's String.
 */
package expo.modules.callkittelecom

internal class StartConversation(private val module: ExpoCallKitTelecomModule, private val options: Map<String, Any?>) {
  suspend fun run(): String = module.engine.start(options)
}
