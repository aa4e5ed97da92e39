/*
 * Reports how the system limits this app in the background, and builds an intent for the app's
 * settings page. The public overload wraps live readings from Build, PowerManager and
 * ActivityManager in a BackgroundRestrictionState. The internal overload maps any such state to a
 * result, so it can be called with states that don't come from the device.
 */
package expo.modules.callkittelecom.conversations

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import kotlin.jvm.JvmStatic

object ConversationPlatform {
    @JvmStatic
    fun backgroundRestriction(context: Context): BackgroundRestriction =
        backgroundRestriction(
            object : BackgroundRestrictionState {
                override val sdkInt: Int
                    get() = Build.VERSION.SDK_INT

                override val ignoresBatteryOptimizations: Boolean
                    get() = context.getSystemService(PowerManager::class.java)
                        .isIgnoringBatteryOptimizations(context.packageName)

                override val backgroundRestricted: Boolean
                    // isBackgroundRestricted is available from API 28.
                    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        context.getSystemService(ActivityManager::class.java).isBackgroundRestricted
            },
        )

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that isn't an activity.
     */
    @JvmStatic
    fun unrestrictedSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * For example, SDK 30 with the restricted flag gives RESTRICTED even while battery
     * optimizations are ignored. On SDK 27 the restricted flag is not consulted, so the result is
     * UNRESTRICTED or OPTIMIZED.
     */
    internal fun backgroundRestriction(state: BackgroundRestrictionState): BackgroundRestriction = when {
        // Restriction is checked before battery exemption.
        state.sdkInt >= Build.VERSION_CODES.P && state.backgroundRestricted -> BackgroundRestriction.RESTRICTED
        state.ignoresBatteryOptimizations -> BackgroundRestriction.UNRESTRICTED
        else -> BackgroundRestriction.OPTIMIZED
    }
}
