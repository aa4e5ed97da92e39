/*
 * Turns push payloads into Android notifications and hands a tapped notification back to the app
 * as a pending open. receive checks the URL against fixed hosts and paths and matches the payload
 * to the stored enrollment. It then posts either a plain alert on the owner-updates channel or an
 * appended MessagingStyle text on the messages channel. consumeIntent stores the tapped URL under
 * a fresh id in a no-backup file and calls openListener; pending reads that record and acknowledge
 * deletes it only for a matching id.
 */
package app.phone.nativebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object PhoneAlertPush {
    /**
     * Invoked only after consumeIntent has written the new pending record, so the listener can
     * read it through pending.
     */
    var openListener: (() -> Unit)? = null
    var stateListener: (() -> Unit)? = null

    private const val CHANNEL = "phone-owner-updates"
    private const val MESSAGES = "phone-messages"
    private const val ASKED = "phone-owner-alert-asked"
    private const val PENDING = "phone-owner-alert-open"
    private const val OPEN_ID = "phone-owner-alert-id"
    private const val SEEN = "phone-text-alerts-seen"

    // Alert destinations. Keep exact and finite: no arbitrary web opens.
private val alertHosts = setOf("phone.example", "phone.services.example", "web.example")
/**
 * Transfer ids need 8 to 100 characters and call ids 1 to 100, drawn from letters, digits,
 * underscore and hyphen.
 */
private val resourcePath = Regex("^/(inbox/transfer/[A-Za-z0-9_-]{8,100}|call/[A-Za-z0-9_-]{1,100})$")
/**
 * Matched against the raw path, so a leading plus arrives as %2B or %2b, followed by 3 to 15
 * digits.
 */
private val conversationPath = Regex("^/inbox/conversation/(%2[Bb])?[0-9]{3,15}$")
private val conversationQuery = Regex("^lineId=[A-Za-z0-9_-]{1,100}$")

/**
 * Conversation paths must carry exactly one lineId query, and every other path must have no query
 * and match resourcePath. Port -1 means none was given, and a malformed string makes URI throw,
 * which runCatching turns into false.
 */
fun validURL(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    val path = uri.rawPath.orEmpty()
    uri.scheme == "https" &&
        uri.host in alertHosts &&
        uri.port in listOf(-1, 443) &&
        uri.userInfo == null &&
        uri.fragment == null &&
        (if (conversationPath.matches(path)) conversationQuery.matches(uri.rawQuery.orEmpty()) else uri.query == null && resourcePath.matches(path))
}.getOrDefault(false)

fun isConversation(raw: String): Boolean =
    validURL(raw) && conversationPath.matches(URI(raw).rawPath.orEmpty())

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)

    /**
     * Called before each allowed check so both channels exist when their importance is read.
     */
    private fun channel(context: Context) {
    val manager = manager(context)
    manager.createNotificationChannels(listOf(
        NotificationChannel(CHANNEL, "Owner updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Transfer dates, actions and other owner updates"
        },
        NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Texts to your Acme numbers"
        },
    ))
}

/**
 * A channel the manager cannot find counts as allowed, because a null importance differs from
 * IMPORTANCE_NONE.
 */
private fun allowed(context: Context, channel: String): Boolean =
    manager(context).let { it.areNotificationsEnabled() && it.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE }

    fun state(context: Context): Map<String, Any?> {
        channel(context)
        val push = allowed(context, CHANNEL) || allowed(context, MESSAGES)
        val enrolled = PhoneDeviceEnrollmentStore(context).load()?.takeIf { it.hasCredential }
        // Without either channel enabled, permission stays undetermined until permissionRequested
        // writes the asked file, then reads denied. enrollmentId is the lowercase hex SHA-256 of
        // the authorization (64 characters), or null when no credential is stored.
        return mapOf(
            "supported" to PhonePush.available(context),
            "permission" to if (push) "granted" else if (PhoneNoBackupFile(context, ASKED).read() == null) "undetermined" else "denied",
            "token" to PhonePush.token(context),
            "environment" to "production",
            "enrollmentId" to enrolled?.authorization?.let { authorization ->
                MessageDigest.getInstance("SHA-256").digest(authorization.toByteArray()).joinToString("") { "%02x".format(it) }
            },
        )
    }

    fun permissionRequested(context: Context) = PhoneNoBackupFile(context, ASKED).write(byteArrayOf(1))

    /**
     * Returns false only when the url is missing or fails validURL. Every other exit returns true,
     * including payloads dropped for a foreign account or device, a blocked channel, blank or
     * overlong text, or no launch intent; account and device ids are compared only when present.
     */
    fun receive(context: Context, data: Map<String, String>): Boolean {
        val url = data["url"]?.takeIf(::validURL) ?: return false
        val enrollment = PhoneDeviceEnrollmentStore(context).load()?.takeIf { it.hasCredential } ?: return true
        data["ownerAccountId"]?.let { if (it != enrollment.accountId) return true }
        data["deviceId"]?.let { if (it != enrollment.deviceId) return true }
        val threadPush = isConversation(url)
        val channel = if (threadPush) MESSAGES else CHANNEL
        channel(context)
        if (!allowed(context, channel)) return true
        val title = data["title"]?.takeIf { it.isNotBlank() && it.length <= 160 } ?: return true
        val body = data["body"]?.takeIf { it.isNotBlank() && it.length <= 1000 } ?: return true
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return true
        // A missing alertId, or one over 200 characters, falls back to the url, which then also
        // serves as the dedup key for texts.
        val alertId = data["alertId"]?.takeIf { it.length <= 200 } ?: url
        val intent = launch.apply {
            action = "${context.packageName}.OPEN_OWNER_ALERT"
            setData(Uri.parse(url))
            putExtra(OPEN_ID, alertId)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Intent equality ignores extras but includes the data URI. Alerts with the same url
        // therefore share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the newest alert id.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // getIdentifier returns 0 when the app has no such drawable, so the system info icon is
        // used instead.
        val icon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        if (threadPush) {
            postText(context, Text(url, alertId, title, body, data["quiet"] == "1"), pending, icon)
            return true
        }
        val native = Notification.Builder(context, channel)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
        // Tagging with the url makes a later alert for the same url replace this one instead of
        // adding a second.
        manager(context).notify(url, 0, native)
        return true
    }

    private class Text(val conversation: String, val id: String, val sender: String, val body: String, val quiet: Boolean)

    /**
     * Drops duplicate ids first. It then extracts the MessagingStyle of the conversation's live
     * notification and appends the new message, so earlier messages stay visible; if none is
     * showing, a fresh style with the user named You is started.
     */
    private fun postText(context: Context, text: Text, open: PendingIntent, icon: Int) {
        if (!firstDelivery(context, text.id)) return
        val existing = manager(context).activeNotifications.firstOrNull { it.tag == text.conversation && it.id == 0 }?.notification
        val style = existing?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?: NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
        val sender = Person.Builder().setName(text.sender).setKey(text.conversation).build()
        style.addMessage(NotificationCompat.MessagingStyle.Message(text.body, System.currentTimeMillis(), sender))
        manager(context).notify(text.conversation, 0, NotificationCompat.Builder(context, MESSAGES)
            .setSmallIcon(icon)
            .setContentTitle(text.sender)
            .setContentText(text.body)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setShowWhen(true)
            .setSilent(text.quiet)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build())
    }

    /**
     * Keeps a newline-separated list of the last 100 ids, 99 previous plus the new one, so with
     * 100 stored the oldest is dropped. An id already in that window returns false.
     */
    private fun firstDelivery(context: Context, id: String): Boolean {
        val file = PhoneNoBackupFile(context, SEEN)
        val ids = file.read()?.toString(Charsets.UTF_8)?.lines().orEmpty()
        if (ids.contains(id)) return false
        file.write((ids.takeLast(99) + id).joinToString("\n").toByteArray())
        return true
    }

    fun consumeIntent(context: Context, intent: Intent?) {
        if (intent == null || intent.action != "${context.packageName}.OPEN_OWNER_ALERT") return
        intent.getStringExtra(OPEN_ID) ?: return
        val url = intent.dataString?.takeIf { validURL(it) } ?: return
        // Clear the extra so the same intent isn't consumed twice.
        intent.removeExtra(OPEN_ID)
        // The record gets a new random id rather than the alert id, and it overwrites any earlier
        // unacknowledged open.
        val payload = JSONObject().put("id", UUID.randomUUID().toString()).put("url", url)
        PhoneNoBackupFile(context, PENDING).write(payload.toString().toByteArray())
        openListener?.invoke()
    }

    /**
     * Returns null for a missing file, unparsable JSON, missing keys, or a url that no longer
     * passes validURL.
     */
    fun pending(context: Context): Map<String, String>? = runCatching {
        val payload = PhoneNoBackupFile(context, PENDING).read()
            ?.toString(Charsets.UTF_8)?.let(::JSONObject) ?: return null
        val url = payload.getString("url").takeIf(::validURL) ?: return null
        mapOf("id" to payload.getString("id"), "url" to url)
    }.getOrNull()

    fun acknowledge(context: Context, id: String) {
        // Comparing ids stops a stale acknowledgement from deleting a newer open written after the
        // caller read it.
        if (pending(context)?.get("id") != id) return
        PhoneNoBackupFile(context, PENDING).delete()
    }

    /**
     * Cancels only notifications on this object's two channels, using each one's tag and id.
     */
    fun clearDelivered(context: Context) {
        val phone = listOf(CHANNEL, MESSAGES)
        manager(context).activeNotifications
            .filter { it.notification.channelId in phone }
            .forEach { manager(context).cancel(it.tag, it.id) }
    }
}
