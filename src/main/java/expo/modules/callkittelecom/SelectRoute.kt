/*
 * Passes the id to the engine's selectRoute and suspends until that call finishes.
 */
package expo.modules.callkittelecom

internal suspend fun selectRoute(module: ExpoCallKitTelecomModule, id: String) {
  module.engine.selectRoute(id)
}
