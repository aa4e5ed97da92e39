/*
 * Passes the id and hold flag unchanged to the engine's hold call and suspends until it finishes.
 */
package expo.modules.callkittelecom

internal suspend fun holdConversation(module: ExpoCallKitTelecomModule, id: String, value: Boolean) {
  module.engine.hold(id, value)
}
