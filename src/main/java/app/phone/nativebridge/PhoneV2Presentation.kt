/*
 * Builds the notification content for Phone V2 calls and decides when posted notifications need
 * rebuilding. content sends ENDING to an empty content, while RINGING and ONGOING go through
 * liveContent, which picks the title, avatar, intents, one ringing action and the channel.
 * liveContent records in postedRingingActions which ringing action it posted, and needsRefresh
 * compares that record with the current live surface.
 */
package app.phone.nativebridge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import expo.modules.callkittelecom.conversations.CallNotificationContent
import expo.modules.callkittelecom.conversations.CallNotificationCustomizer
import expo.modules.callkittelecom.conversations.CallPhase

/**
 * Supplies the notification content (title, avatar, intents and actions) for
 * Phone V2 calls.
 */
internal class PhoneV2Presentation(private val context: Context) : CallNotificationCustomizer {
  /**
   * Keyed by conversation id; true when the posted ringing notification offered Listen, false for
   * Assistant. Calls that are not ringing have no entry.
   */
  private val postedRingingActions = mutableMapOf<String, Boolean>()

  fun needsRefresh(conversations: List<Map<String, Any?>>): Boolean {
    // Drops records for conversations no longer listed, so the map only holds current calls.
    postedRingingActions.keys.retainAll(conversations.mapNotNull { it["id"] as? String }.toSet())
    val ringing = conversations.filter { it["status"] == "ringing" }
    // While anything rings, only ringing calls decide: posted false with asksToJoin now true gives
    // true, and a call with no record gives false.
    if (ringing.isNotEmpty()) {
      return ringing.any { call ->
        PhoneV2PresentationPolicy.refreshRinging(
          postedRingingActions[call["id"]],
          surface(call)?.asksToJoin == true,
        )
      }
    }
    return conversations.any { it["status"] in setOf("dialing", "connecting", "connected", "held") }
  }

  private fun surface(conversation: Map<String, Any?>): PhoneCallSurface? {
    val payload = conversation["payload"] as? Map<*, *>
    val metadata = payload?.get("metadata") as? Map<*, *>
    // Prefers the callId in payload metadata and otherwise derives it from the conversation id;
    // the live surface counts only when its callId matches.
    val callId = metadata?.get("callId") as? String ?: PhoneV2Calls.logicalCallId(conversation["id"] as String)
    return PhoneLiveUpdate.current?.takeIf { it.callId == callId }
  }

  override fun content(
    conversation: Map<String, Any?>,
    phase: CallPhase,
  ): CallNotificationContent =
    when (phase) {
      // Removing the record keeps later refresh checks from comparing against this call.
      CallPhase.ENDING -> {
        (conversation["id"] as? String)?.let(postedRingingActions::remove)
        CallNotificationContent()
      }
      CallPhase.RINGING,
      CallPhase.ONGOING,
      -> liveContent(conversation, phase)
    }

  private fun liveContent(
    conversation: Map<String, Any?>,
    phase: CallPhase,
  ): CallNotificationContent {
    PhoneCallNotification.createChannels(context.getSystemService(NotificationManager::class.java))
    // Calls already ending get a content with only the non-ringing channel set.
    if (conversation["status"] in setOf("ended", "ending")) {
      return CallNotificationContent(
        channelId = PhoneV2PresentationPolicy.channel(false),
      )
    }

    val key = conversation["id"] as String
    val handle = (conversation["members"] as? List<*>)?.firstOrNull() as? Map<*, *>
    val payload = conversation["payload"] as? Map<*, *>
    val metadata = payload?.get("metadata") as? Map<*, *>
    val number = metadata?.get("displayHandle") as? String
      ?: handle?.get("phoneNumber") as? String
    val card = PhoneCallerCardCache.peek(number)
    val carriedName = metadata?.get("displayName") as? String
      ?: handle?.get("displayName") as? String
    // The cached name wins unless the call carries its own, different display name.
    val cachedName = card?.name?.takeIf { carriedName.isNullOrBlank() || carriedName == number }
    // Fallback order is cached name, then non-blank carried name, then number, then a fixed label;
    // carriedName "555" equal to number "555" with cached name "Ann" gives "Ann".
    val title = cachedName ?: carriedName?.takeIf(String::isNotBlank) ?: number ?: "Phone call"
    val surface = surface(conversation)
    // The per-key data URI keeps each call's PendingIntent distinct even if hash codes collide, so
    // FLAG_UPDATE_CURRENT does not overwrite another call's intent.
    val content = PendingIntent.getActivity(
      context,
      key.hashCode(),
      PhoneIncomingCallActivity.intent(context, key).setData(Uri.parse("phone-v2-ring:${Uri.encode(key)}")),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val launch = context.packageManager
      .getLaunchIntentForPackage(context.packageName)
      ?.let { PendingIntent.getActivity(context, 40, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
    val ringingSurface = surface?.takeIf { it.asksToJoin }
    if (phase == CallPhase.RINGING) {
      postedRingingActions[key] = ringingSurface != null
    } else {
      postedRingingActions.remove(key)
    }
    val actions = if (phase == CallPhase.RINGING) {
      listOf(
        NotificationCompat.Action.Builder(
          0,
          if (ringingSurface == null) "Assistant" else "Listen",
          action(key, PhoneV2PresentationPolicy.extraAction(ringingSurface != null)),
        ).build(),
      )
    } else {
      emptyList()
    }
    // Ringing uses the incoming-call intent for content and full screen; other phases set no
    // content intent and use the launch intent.
    val ringing = phase == CallPhase.RINGING
    return CallNotificationContent(
      title = title,
      avatar = PhoneCallAvatarIcon.icon(
        context,
        title,
        tone = surface?.avatarTone,
        account = surface
          ?.takeIf(PhoneCallSurface::unknownCaller)
          ?.let { it.accountInitial?.to(it.accountTone ?: return@let null) },
      ),
      contentIntent = content.takeIf { ringing },
      fullScreenIntent = if (ringing) content else launch,
      extraActions = actions,
      channelId = PhoneV2PresentationPolicy.channel(ringing),
    )
  }

  /**
   * The data URI holds both key and action, so each action gets its own PendingIntent despite the
   * shared request code.
   */
  private fun action(callKey: String, action: String): PendingIntent =
    PendingIntent.getActivity(
      context,
      callKey.hashCode(),
      Intent(context, PhoneCallActionActivity::class.java)
        .setAction(action)
        .setData(Uri.parse("phone-v2-action:${Uri.encode(callKey)}:$action"))
        .putExtra("callKey", callKey),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

}
