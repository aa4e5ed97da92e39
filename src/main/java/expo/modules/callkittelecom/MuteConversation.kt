/*
 * Hands the id and mute flag unchanged to the engine's mute call and waits for it.
 */
package expo.modules.callkittelecom

internal suspend fun muteConversation(module: ExpoCallKitTelecomModule, id: String, value: Boolean) {
  module.engine.mute(id, value)
}
