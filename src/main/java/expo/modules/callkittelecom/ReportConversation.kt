/*
 * Forwards the id and its key-value report map unchanged to the engine's report call.
 */
package expo.modules.callkittelecom

internal suspend fun reportConversation(module: ExpoCallKitTelecomModule, id: String, report: Map<String, Any?>) {
  module.engine.report(id, report)
}
