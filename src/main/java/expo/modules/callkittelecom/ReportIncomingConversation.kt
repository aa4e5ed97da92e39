/*
 * Passes an incoming-conversation payload to the engine and returns its result.
 */
package expo.modules.callkittelecom

internal class ReportIncomingConversation(private val module: ExpoCallKitTelecomModule, private val payload: Map<String, Any?>) {
  suspend fun run() = module.engine.incoming(payload)
}
