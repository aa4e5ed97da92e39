/*
 * Forwards an end request for the given id to the module's engine and suspends until it returns.
 */
package expo.modules.callkittelecom

internal suspend fun endConversation(module: ExpoCallKitTelecomModule, id: String) {
  module.engine.end(id)
}
