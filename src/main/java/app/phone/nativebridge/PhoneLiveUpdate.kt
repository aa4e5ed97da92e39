/*
 * Keeps one call notification in step with the latest call surface. sync takes a surface and
 * applies any pending "not now" from the user. It publishes the result on the state flow, then
 * either cancels the notification or rebuilds and posts it under one fixed ID. build and builder
 * assemble a private notification with a public lock-screen copy, fill its text from text,
 * publicText and header, and wire its taps through URIs from callUri. The fields posted, declined
 * and doneAt persist between sync calls. resync, notNow, clearActions and the theme callback all
 * feed the current surface back through sync and swallow its failures.
 */
package app.phone.nativebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object PhoneLiveUpdate {
    private const val CHANNEL = "phone-calls"
    /**
     * A finished call stays up for 1_800_000 ms, which is 30 minutes, counted from when it was
     * first posted as done.
     */
    const val DONE_KEPT_MS = 1_800_000L
    private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"

    /**
     * Every post reuses this ID, so each notify replaces the previous call notification rather
     * than adding another.
     */
    private const val ID = 42

    private const val NEEDS_YOU_CHANNEL = "phone-needs-you"
    private const val SILENT_GROUP = "phone-call-surface-silent"
    /**
     * Holds the surface as last shown, after the "not now" rewrite. It is set before any posting,
     * so it changes even when sync later throws or returns early.
     */
    private val state = MutableStateFlow<PhoneCallSurface?>(null)

    val surfaces: StateFlow<PhoneCallSurface?> = state

    val current: PhoneCallSurface? get() = state.value

    private var themed = false

    // Re-posts the surface when the system switches between light and dark mode.
    private fun followTheme(context: Context) {
        // The flag makes registration happen once per process, however often sync runs.
        if (themed) return
        themed = true
        val app = context.applicationContext
        // Only the night bits of uiMode are compared, so other configuration changes such as
        // rotation don't trigger a re-post.
        var night = app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(config: Configuration) {
                val next = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (next == night) return
                night = next
                current?.let { runCatching { sync(app, it) } }
                PhoneV2Calls.refreshCallNotification(app)
            }

            @Deprecated("Deprecated in Java")
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onLowMemory() {}
        })
    }

    /**
     * The call ID and stage last posted. sync compares against it so a NEEDS_YOU stage alerts only
     * on its first post for that call.
     */
    private var posted: Pair<String, Int>? = null
    /**
     * The call and request the user said "not now" to. sync rewrites the surface only when both
     * parts match exactly, so a new request on the same call shows normally again.
     */
    private var declined: Pair<String, String?>? = null

    fun notNow(context: Context, callId: String, requestId: String?) {
        // The decline is recorded even when another call is current. sync clears it on its next
        // run if the call IDs differ.
        declined = callId to requestId
        current?.takeIf { it.callId == callId }?.let { surface ->
            runCatching { sync(context, surface) }
        }
    }

    /**
     * At the NEEDS_YOU stage the surface drops to ASKED, which stops the needs-you title and
     * channel. Its summary becomes the not-now text, and detail and actions are removed. Any other
     * stage keeps its content and only loses its buttons.
     */
    internal fun notNowShown(surface: PhoneCallSurface): PhoneCallSurface =
        if (surface.stage == PhoneCallSurface.NEEDS_YOU) surface.copy(
            stage = PhoneCallSurface.ASKED,
            summary = notNowText(surface),
            detail = null,
            actions = emptyList(),
        ) else surface.copy(actions = emptyList())

    /**
     * For example, notNow "back at 5" gives "Not now · back at 5", and null gives "Not now".
     */
    internal fun notNowText(surface: PhoneCallSurface): String =
        surface.notNow?.let { "Not now · $it" } ?: "Not now"

    fun sync(context: Context, incoming: PhoneCallSurface?) {
        val declineKey = incoming?.let { it.callId to it.requestId }
        val shown = if (incoming != null && declineKey == declined) notNowShown(incoming) else incoming
        // A decline survives only while the same call is shown; a different call or a null surface
        // forgets it.
        if (declined != null && declined?.first != shown?.callId) declined = null
        state.value = shown
        followTheme(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // The notification is withdrawn when there is no surface, the owner handles the call, or
        // PhoneV2Calls owns it. The other call notification is then refreshed.
        if (shown == null || shown.handledBy == "owner" || PhoneV2Calls.ownsCall(shown.callId)) {
            manager.cancel(ID)
            posted = null
            doneAt = null
            PhoneV2Calls.refreshCallNotification(context)
            return
        }
        // Creating an existing channel again is harmless, so both are ensured on every post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_DEFAULT),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                NEEDS_YOU_CHANNEL,
                "Calls that need you",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // Throws only after state has been updated, so callers wrapped in runCatching still see
        // the new current value.
        if (!manager.areNotificationsEnabled()) throw PhoneNativeException(
            "SURFACE_UNAVAILABLE",
            "Phone notifications are off.",
        )
        val now = System.currentTimeMillis()
        // The kept timestamp applies only if the surface is done and belongs to the same call that
        // was marked done.
        val keptDone = doneAt?.takeIf { shown.done && it.first == shown.callId }?.second
        if (keptDone != null) {
            // A finished call is only refreshed while it is kept and still posted.
            if (now - keptDone >= DONE_KEPT_MS) return
            // If the user dismissed the finished call or its timeout removed it, it is not brought
            // back.
            val shown = manager.activeNotifications.any { it.id == ID }
            if (!shown) return
        }
        // Alerting needs both the NEEDS_YOU stage and a change from the last posted call and
        // stage. Re-syncing the same call at the same stage therefore stays silent.
        val alert = shown.stage == PhoneCallSurface.NEEDS_YOU &&
            posted != (shown.callId to shown.stage)
        // If the user turned the needs-you channel off, the post falls back to the ongoing channel
        // so it is still shown.
        val needsYouMuted = manager.getNotificationChannel(NEEDS_YOU_CHANNEL)
            ?.importance == NotificationManager.IMPORTANCE_NONE
        val channelId = if (shown.stage == PhoneCallSurface.NEEDS_YOU && !needsYouMuted) NEEDS_YOU_CHANNEL else CHANNEL
        // The first done post stamps now. Later re-posts reuse that stamp, so the 30-minute window
        // does not restart.
        val doneSince = if (shown.done) (keptDone ?: now) else null
        manager.notify(
            ID,
            build(
                context,
                channelId,
                shown,
                alert,
                doneSince,
            ),
        )
        posted = shown.callId to shown.stage
        // Cleared whenever the surface is not done, so a call that later finishes gets a fresh
        // stamp.
        doneAt = doneSince?.let { shown.callId to it }
    }

    private var doneAt: Pair<String, Long>? = null

    /** The owner asked to answer a ringing call: the surface follows who now has the call. */
    fun noteAnswerRequested(invitationId: String?) = resync()

    /** A placement of the invitation's call failed. */
    fun noteCancelled(invitationId: String, scope: CoroutineScope) {
        // Runs on the caller's scope. Like resync, it reposts only if a surface is current.
        scope.launch { resync() }
    }

    /** The call ended as [outcome]. */
    fun finish(outcome: PhoneNativeControlOutcome, invitationId: String?) = resync()

    private fun resync() {
        // Reposts the current surface as is, with the application context, so that owner changes
        // and expiry are re-evaluated. Errors, including disabled notifications, are dropped.
        current?.let { runCatching { sync(PhoneV2Calls.application, it) } }
    }

    fun clearActions(context: Context, callId: String) {
        // Skips the re-post when there are no actions to remove or when the call isn't the current
        // one.
        current?.takeIf { it.callId == callId && it.actions.isNotEmpty() }?.let {
            runCatching { sync(context, it.copy(actions = emptyList())) }
        }
    }

    fun avatar(context: Context, surface: PhoneCallSurface): Icon {
        // Unknown callers show the badge of the account that received the call.
        val account = if (surface.unknownCaller) {
            // The account badge is passed only when both initial and tone are present; otherwise
            // null.
            surface.accountInitial?.let { initial -> surface.accountTone?.let { tone -> initial to tone } }
        } else null
        return PhoneCallAvatarIcon.icon(
            context,
            surface.callerName,
            surface.avatarTone,
            account,
        )
    }

    private fun build(
        context: Context,
        channel: String,
        surface: PhoneCallSurface,
        alert: Boolean,
        doneSince: Long?,
    ): Notification {
        // The public copy is built with publicText, so the lock screen never shows the summary,
        // assistant detail or outcome.
        val public = builder(context, channel, surface, alert, doneSince, public = true)
            .build()
        return builder(context, channel, surface, alert, doneSince, public = false)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .build()
    }

    private fun builder(
        context: Context,
        channel: String,
        surface: PhoneCallSurface,
        alert: Boolean,
        doneSince: Long?,
        public: Boolean,
    ): Notification.Builder {
        // Only NEEDS_YOU changes the title. The ASKED stage after "not now" shows just the caller
        // name.
        val title = if (surface.stage == PhoneCallSurface.NEEDS_YOU) "${surface.callerName} needs you" else surface.callerName
        val builder = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ms_call)
            .setLargeIcon(avatar(context, surface))
            .setContentTitle(title)
            .setContentText(if (public) publicText(surface) else text(surface))
            .setSubText(header(surface).ifEmpty { null })
            .setCategory(Notification.CATEGORY_CALL)
            .setColor(context.getColor(R.color.phone_assistant))
            .setContentIntent(launch(context, surface, null, request = 50))
            .setOnlyAlertOnce(!alert)
            .setShowWhen(true)
        // Non-alerting posts join a group whose alert behaviour is summary-only, so as a child
        // this post makes no sound.
        if (!alert) builder
            .setGroup(SILENT_GROUP)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        // The done branch shows the time the call was marked done, not the call start. It removes
        // itself when the window ends. For example, done 10 minutes ago gives 1_800_000 − 600_000
        // = 1_200_000 ms, and never less than 1 second.
        if (doneSince != null) builder
            .setOngoing(false).setAutoCancel(true)
            .setWhen(doneSince)
            .setTimeoutAfter(
                (DONE_KEPT_MS - (System.currentTimeMillis() - doneSince))
                    .coerceAtLeast(1_000L),
            )
        else builder
            .setOngoing(true)
            .setWhen(surface.startedAt)
            .setUsesChronometer(true)
        // ProgressStyle exists only from Android 16 (BAKLAVA). Older versions get a plain progress
        // bar below.
        if (!surface.done && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            val colors = PhoneCallSurface.segmentColors(
                surface.stage,
                context.getColor(R.color.phone_assistant),
                context.getColor(R.color.phone_warning),
                context.getColor(R.color.phone_separator),
            )
            // Each stage colour becomes a one-unit segment, and progress stage + 1 fills up to and
            // including the current stage. For example, stage 1 fills two segments.
            val style = Notification.ProgressStyle()
                .setProgressSegments(colors.map { Notification.ProgressStyle.Segment(1).setColor(it) })
                .setProgress(surface.stage + 1)
                .setStyledByProgress(true)
                .setProgressTrackerIcon(
                    Icon.createWithResource(
                        context,
                        if (surface.stage == PhoneCallSurface.NEEDS_YOU) R.drawable.ms_error else R.drawable.ms_graphic_eq,
                    ).setTint(colors[surface.stage]),
                )
            builder.setStyle(style)
            val promotion = Bundle()
            // Set through a raw extra key. It asks the system to promote the notification as
            // ongoing.
            promotion.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
            builder.addExtras(promotion)
        } else if (!surface.done) builder
            .setProgress(PhoneCallSurface.STAGE_KEYS.size, surface.stage + 1, false)
        surface.actions.forEachIndexed { index, action ->
            builder.addAction(
                Notification.Action.Builder(
                    when (action) {
                        "listen" -> Icon.createWithResource(context, R.drawable.ms_hearing)
                        "join", "takeover" -> Icon.createWithResource(context, R.drawable.ms_call)
                        else -> null
                    },
                    surface.label(action),
                    if (action == "notNow") {
                        // Request codes start at 60, clear of the content intent's 50, so each
                        // button keeps its own PendingIntent. "not now" goes to a broadcast
                        // receiver and opens no screen.
                        notNowIntent(context, surface, request = 60 + index)
                    } else {
                        launch(context, surface, action, request = 60 + index)
                    },
                ).build(),
            )
        }
        return builder
    }

    internal fun header(surface: PhoneCallSurface): String {
        // At NEEDS_YOU the line and account labels are carried in the content text instead, so the
        // subtext stays empty and is set to null.
        if (surface.stage == PhoneCallSurface.NEEDS_YOU) return ""
        return listOf(
            surface.lineLabel,
            surface.accountLabel,
            PhoneCallSurface.STAGE_NAMES[3].takeIf { surface.done },
        ).filterNotNull().joinToString(" \u00b7 ")
    }

    internal fun text(surface: PhoneCallSurface): String? {
        // A caller's outcome is shown in quotation marks, and a missing outcome reads "Call
        // ended".
        if (surface.done) return surface.outcome?.let {
            if (surface.outcomeBy == "caller") "\u201C$it\u201D" else it
        } ?: "Call ended"
        val assistant = surface.detail?.let { "Assistant: \u201C$it\u201D" }
        if (surface.stage == PhoneCallSurface.NEEDS_YOU) return listOf(
            surface.lineLabel,
            surface.accountLabel,
            surface.summary ?: assistant,
        ).filterNotNull().joinToString(" \u00b7 ").ifEmpty { null }
        // For example, summary "Booking a table" and detail "Which day?" give "Booking a table ·
        // Assistant: “Which day?”". When both are null, the text is "Assistant answering" only if
        // the assistant handles the call, and null otherwise.
        return listOf(surface.summary, assistant)
            .filterNotNull().joinToString(" \u00b7 ").ifEmpty {
                "Assistant answering".takeIf { surface.handledBy == "assistant" }
            }
    }

    /**
     * Mirrors text without any call content, showing only fixed phrases or the line and account
     * labels.
     */
    internal fun publicText(surface: PhoneCallSurface): String? = when {
        surface.done -> "Call ended"
        surface.stage == PhoneCallSurface.NEEDS_YOU -> listOf(surface.lineLabel, surface.accountLabel)
            .filterNotNull().joinToString(" \u00b7 ").ifEmpty { null }
        else -> "Assistant answering"
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent. The data URI
     * also varies with the call, request and action, which keeps different calls apart.
     */
    private fun launch(
        context: Context,
        surface: PhoneCallSurface,
        action: String?,
        request: Int,
    ): PendingIntent = PendingIntent.getActivity(
        context,
        request,
        Intent(context, PhoneCallSurfaceActionActivity::class.java)
            .setData(callUri(context, surface.callId, action, surface.requestId, surface.accountId))
            .putExtra("callId", surface.callId)
            .putExtra("requestId", surface.requestId)
            .putExtra("accountId", surface.accountId)
            .putExtra("action", action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun notNowIntent(context: Context, surface: PhoneCallSurface, request: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            request,
            Intent(context, PhoneCallSurfaceReceiver::class.java)
                .setData(
                    callUri(
                        context,
                        surface.callId,
                        "notNow",
                        surface.requestId,
                        surface.accountId,
                    ),
                )
                .putExtra("callId", surface.callId)
                .putExtra("requestId", surface.requestId)
                .putExtra("action", "notNow"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun appScheme(context: Context): String {
        val id = context.resources.getIdentifier(
            "phone_app_scheme",
            "string",
            context.packageName,
        )
        // getIdentifier returns 0 when the resource is missing. Then, and for any other value, the
        // scheme is "phone-app".
        return if (id != 0 && context.getString(id) == "phone-app-dev") "phone-app-dev" else "phone-app"
    }

    fun callUri(
        context: Context,
        callId: String,
        action: String?,
        requestId: String?,
        accountId: String? = null,
    ): Uri = Uri.Builder().scheme(appScheme(context)).authority("call").appendPath(callId)
        .apply {
            if (!accountId.isNullOrBlank()) appendQueryParameter("account", accountId)
            if (action != null) appendQueryParameter("surfaceAction", action)
            // The request parameter is added only alongside an action, so the content intent's URI
            // carries just the call and account.
            if (action != null && !requestId.isNullOrBlank()) appendQueryParameter("request", requestId)
        }
        .build()
}
