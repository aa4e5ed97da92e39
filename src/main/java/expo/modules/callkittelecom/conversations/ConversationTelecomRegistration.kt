/*
 * Decides whether video is supported at a given SDK level, using a compatibility ceiling that
 * defaults to Android 14.
 */
package expo.modules.callkittelecom.conversations

import android.os.Build

data class ConversationTelecomRegistration(
  val backwardsCompatSdkLevel: Int = Build.VERSION_CODES.UPSIDE_DOWN_CAKE
) {
  fun supportsVideo(sdk: Int): Boolean {
    // The ceiling is clamped to [33, max(sdk, 33)], so sdk 34 with ceiling 33 gives false, while
    // 35 and above always give true.
    val compatSdk = backwardsCompatSdkLevel.coerceIn(Build.VERSION_CODES.TIRAMISU, sdk.coerceAtLeast(Build.VERSION_CODES.TIRAMISU))
    return sdk <= compatSdk || sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM
  }
}
