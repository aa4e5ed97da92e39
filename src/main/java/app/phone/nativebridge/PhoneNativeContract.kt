/*
 * Builds the capability map that the native bridge reports: platform, contract version, voice
 * state events, supported media backends and which call surfaces this device can use. Live-update
 * progress styling depends on the Android release, and promotion also depends on whether the
 * notification manager allows promoted notifications.
 */
package app.phone.nativebridge

import android.app.NotificationManager
import android.content.Context
import android.os.Build

internal object PhoneNativeContract {
    const val VERSION = 3

    fun info(context: Context): Map<String, Any> {
        val manager = context.getSystemService(NotificationManager::class.java)
        val liveUpdate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
        return mapOf(
            "platform" to "android",
            "version" to VERSION,
            "voiceStateEvents" to true,
            "mediaBackends" to PhoneCallMediaTransports.supportedBackends,
            "callSurfaces" to mapOf(
                "liveActivity" to mapOf("supported" to false, "enabled" to false),
                "liveUpdate" to mapOf(
                    "supported" to true,
                    "progressStyle" to liveUpdate,
                    "promoted" to (liveUpdate && manager.canPostPromotedNotifications()),
                ),
                "fullScreenIntent" to mapOf(
                    "allowed" to PhoneCallNotification.fullScreenAllowed(context),
                    "settingsAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
                ),
            ),
        )
    }
}
