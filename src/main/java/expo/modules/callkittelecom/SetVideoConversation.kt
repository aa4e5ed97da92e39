/*
 * Passes the id and video flag to the engine's setVideo and suspends until it returns.
 */
package expo.modules.callkittelecom

internal suspend fun setVideoConversation(module: ExpoCallKitTelecomModule, id: String, value: Boolean) {
  module.engine.setVideo(id, value)
}
