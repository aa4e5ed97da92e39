/*
 * Asks the module's permission helper how ready one conversation's media is, passing the engine's
 * video check as a function reference.
 */
package expo.modules.callkittelecom

internal class ConversationMediaReadiness(private val module: ExpoCallKitTelecomModule, private val id: String) {
  suspend fun run(): Map<String, List<String>> = module.mediaPermissions.readiness(id, module.engine::mediaPermissionVideo)
}
