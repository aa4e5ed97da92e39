/*
 * Forwards a call-ended payload to the engine and returns its Boolean result.
 */
package expo.modules.callkittelecom

internal class ReceiveCallEnded(private val module: ExpoCallKitTelecomModule, private val payload: Map<String, Any?>) {
  suspend fun run(): Boolean = module.engine.receiveCallEnded(payload)
}
