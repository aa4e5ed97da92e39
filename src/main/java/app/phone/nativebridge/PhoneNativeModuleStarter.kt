package app.phone.nativebridge

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

/**
 * The module's start work that touches storage, run off the main thread: the stored enrollment is
 * loaded, retired replica files are removed, and the push token is refreshed so that the server
 * learns a token that changed while the app was closed.
 */
internal class PhoneNativeModuleStarter(
  @Suppress("UNUSED_PARAMETER") definition: ModuleDefinitionBuilder,
  private val module: PhoneNativeModule,
) : Runnable {
  override fun run() {
    val context = runCatching { module.context.applicationContext }.getOrNull() ?: return
    PhoneV2Enrollment.load(context)
    context.getDatabasePath("owner").parentFile?.let { runCatching { PhoneLegacyReplicaCleanup.remove(it) } }
    PhonePush.main {
      PhonePush.refreshToken(context)
      PhoneVoiceEvents.changed()
    }
  }
}
