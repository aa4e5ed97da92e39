/*
 * Sends the digits string for the id unchanged to the engine's tones call.
 */
package expo.modules.callkittelecom

internal suspend fun tonesConversation(module: ExpoCallKitTelecomModule, id: String, digits: String) {
  module.engine.tones(id, digits)
}
