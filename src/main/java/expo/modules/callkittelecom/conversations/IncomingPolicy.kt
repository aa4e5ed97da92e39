/*
 * Decides whether an incoming call should be filtered. It first asks the app-registered filter in
 * NativeIncomingFilters and falls back to Android's Do Not Disturb state only when that yields
 * nothing. Both checks run on the IO dispatcher. The custom check is capped at
 * CUSTOM_FILTER_BUDGET_MS. The system check maps the current interruption filter, and in priority
 * mode the caller's address, to a DO_NOT_DISTURB result.
 */
package expo.modules.callkittelecom.conversations

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class IncomingPolicy(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    suspend fun evaluate(payload: Map<String, Any?>): NativeIncomingFilter? {
        // A non-null custom result wins outright, so the system check runs only when the app
        // filter returns null, is not registered, throws or times out.
        return custom(payload) ?: system(payload)
    }

    // The app-provided filter gets a bounded time budget; failures and timeouts count as "no filter".
    suspend fun custom(payload: Map<String, Any?>): NativeIncomingFilter? = withContext(Dispatchers.IO) {
        withTimeoutOrNull(CUSTOM_FILTER_BUDGET_MS) {
            runCatching {
                // The "media" entry is stripped before the payload reaches the app filter, and an
                // unregistered filter yields null.
                NativeIncomingFilters.evaluate?.let { it(payload.filterKeys { key -> key != "media" }) }
            }.getOrNull()
        }
    }

    suspend fun system(payload: Map<String, Any?>): NativeIncomingFilter? = withContext(Dispatchers.IO) {
        val interruptionFilter = manager.currentInterruptionFilter
        if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE ||
            interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS
        ) {
            return@withContext NativeIncomingFilter(
                NativeIncomingFilterReason.DO_NOT_DISTURB,
                "android.interruptionFilter.$interruptionFilter",
            )
        }
        // Only priority mode needs per-caller checks; any other filter value lets the call ring.
        if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY) return@withContext null
        if (Build.VERSION.SDK_INT < 33) return@withContext null
        val channel = manager.getNotificationChannel(ConversationService.incomingChannelId(context))
        // A channel allowed to bypass DND rings anyway, so no filter is reported; a missing
        // channel falls through to the caller check.
        if (channel?.canBypassDnd() == true) return@withContext null
        val caller = payload["caller"] as? Map<*, *> ?: return@withContext null
        val address = callerAddress(context, caller) ?: return@withContext null
        val allowed = try {
            manager.matchesCallFilter(address)
        } catch (e: SecurityException) {
            // A SecurityException counts as no filter rather than blocking the call.
            return@withContext null
        }
        if (allowed) return@withContext null
        NativeIncomingFilter(
            NativeIncomingFilterReason.DO_NOT_DISTURB,
            "android.matchesCallFilter",
        )
    }

    private companion object {
        const val CUSTOM_FILTER_BUDGET_MS = 750L
    }
}
