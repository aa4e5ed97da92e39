/*
 * Turns call states into Android call notifications and keeps one of them in a phone-call
 * foreground service. The companion's show, refresh, ending and remove update a
 * CallNotificationRoster, and whenever it reports a change, render asks it for a plan of one
 * primary call plus waiting calls. render then cancels notifications that left the plan, rebuilds
 * cards and either reposts them through throttled or ringing-scheduled coroutine jobs or starts
 * the service. The service's onStartCommand posts the notification that render prepared. The
 * companion fields are the shared state: foreground, foregroundCard and foregroundId describe the
 * primary, waitingCards and endingIds fix notification ids per call, and sameDisplay decides when
 * a rebuilt card needs no repost.
 */
package expo.modules.callkittelecom.conversations

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import expo.modules.callkittelecom.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Apart from postedForeground, the service keeps all its state in the companion object; onCreate
 * publishes the running instance so render can stop it or check whether it already posted.
 */
class ConversationService : Service() {
  /**
   * A snapshot of what one call's notification shows; ending cards carry phase ENDING, no caller
   * data and the ongoing channel.
   */
  internal data class Card(
    val id: String,
    val phase: CallPhase,
    val content: CallNotificationContent,
    val callerUri: String?,
    val callerKey: String?,
    val ending: Boolean = false,
    val avatarKey: AvatarKey? = null,
    val isVideo: Boolean = false
  ) {
    /** Action titles and intents, compared in place of the action objects. */
    private val actions = content.extraActions.map { it.title?.toString() to it.actionIntent }

    /** Whether both cards render the same notification. */
    fun sameDisplay(other: Card): Boolean =
      id == other.id &&
        phase == other.phase &&
        isVideo == other.isVideo &&
        callerUri == other.callerUri &&
        callerKey == other.callerKey &&
        content.title == other.content.title &&
        content.heldSummary == other.content.heldSummary &&
        actions == other.actions &&
        content.channelId == other.content.channelId &&
        content.fullScreenIntent == other.content.fullScreenIntent &&
        content.contentIntent == other.content.contentIntent &&
        // Avatars are compared by what they load, not by Icon identity.
        avatarKey == other.avatarKey
  }

  /** What IconCompat would load, kept stable across equivalent Icons. */
  internal sealed interface AvatarKey {
    /**
     * Two Icons naming the same package and resource id give equal keys, so an avatar rebuilt from
     * the same resource does not count as a display change.
     */
    data class Resource(val packageName: String?, val id: Int) : AvatarKey
    data class ContentUri(val uri: Uri?) : AvatarKey
    /**
     * Fallback for other icon types; equality is then whatever the Icon's own equals gives.
     */
    data class Instance(val icon: Icon) : AvatarKey
  }

  /** A waiting card and the notification id it is posted under. */
  internal data class NotificationCard(val notificationId: Int, val card: Card)

  /**
   * The service is only started, never bound.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Read by onDestroy and by render, which uses it to stop the presentation and to see whether a
    // foreground post already happened.
    instance = this
  }

  /**
   * Only the current instance clears the shared presentation state, so an
   * older instance cannot clear a newer one's.
   */
  override fun onDestroy() {
    if (instance === this) {
      instance = null
      clearPresentationRefreshes()
    }
    super.onDestroy()
  }

  /**
   * Puts the current primary card in the foreground, or posts a placeholder
   * and stops when there is none.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The requested foreground start has arrived.
    foregroundStartPending = false
    // Both values were set by render before it requested this start; a null pair means the primary
    // went away while the start was in flight.
    val pending = foreground
    val pendingCard = foregroundCard
    if (pending != null && pendingCard != null) {
      if (pendingCard.phase == CallPhase.RINGING) {
        // A post made while the ringing schedule has no delay is the alerting one.
        val start = ringingSchedule.delayMillis(SystemClock.elapsedRealtimeNanos()) == 0L
        // Sequences start at 1 and only grow; the number travels in the notification extras so the
        // observer can tell this post from later ones under the same id.
        val sequence = ++nextRingingPost
        pending.extras.putLong(RINGING_POST_SEQUENCE, sequence)
        postForeground(checkNotNull(foregroundId), pending, pendingCard)
        // Observation starts right after the post, so the schedule learns of each ringing
        // foreground post.
        observeRingingPost(getSystemService(NotificationManager::class.java), checkNotNull(foregroundId), sequence)
        if (start) {
          // Remembered as the card that last alerted, keyed by call id with the notification id it
          // used.
          lastAlertedCards[pendingCard.id] = NotificationCard(checkNotNull(foregroundId), pendingCard)
        } else {
          lastAlertedCards.remove(pendingCard.id)
          // The post came while the schedule still had a delay, so it is not counted as alerting
          // and a later post is queued for when the delay ends.
          requestRingingPost(this, pendingCard.id, allowCreate = false)
        }
      } else {
        postForeground(checkNotNull(foregroundId), pending, pendingCard)
      }
    } else {
      // After startForegroundService the service must call startForeground even with nothing to
      // show, so a placeholder is posted under FOREGROUND_ID and then removed.
      postForeground(FOREGROUND_ID, placeholder(this))
      stopPresentation()
    }
    // A killed service is not restarted by the system; render starts it again when a primary
    // exists.
    return START_NOT_STICKY
  }

  private fun postForeground(id: Int, notification: Notification, card: Card? = null) {
    // Every presentation runs as a phone-call foreground service.
    ServiceCompat.startForeground(
      this,
      id,
      notification,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
    )
    // The foreground post counts as a post for the refresh throttle.
    card?.let {
      presentationRefreshes.posted(id, it, SystemClock.elapsedRealtimeNanos())
    }
    // A non-null value tells render the service is already in the foreground, so it may repost the
    // same call instead of starting the service again.
    postedForeground = notification
  }

  /**
   * Pending throttled reposts are cancelled first so none of them posts after the foreground
   * notification is removed.
   */
  private fun stopPresentation() {
    clearPresentationRefreshes()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private var postedForeground: Notification? = null

  companion object {
    /**
     * Kept below nextId's starting value of 7000; since nextId only increases, waiting and ending
     * cards get ids distinct from this one.
     */
    private const val FOREGROUND_ID = 6999

    /** Notification extra carrying the sequence number of a ringing post. */
    internal const val RINGING_POST_SEQUENCE =
      "expo.modules.callkittelecom.ringingPostSequence"
    private var instance: ConversationService? = null
    internal var foreground: Notification? = null
    internal var foregroundCard: Card? = null
    internal var foregroundId: Int? = null
    internal val roster = CallNotificationRoster()
    /**
     * Call id to the notification id reserved when the call started ending, so its ending card
     * replaces whatever it showed before instead of appearing as a second notification.
     */
    private val endingIds = mutableMapOf<String, Int>()
    /**
     * Ending cards are built once per call and reused until remove, so later renders see an equal
     * card and skip the repost.
     */
    private val endingCards = mutableMapOf<String, Card>()
    /**
     * Insertion-ordered, keyed by call id, each entry holding the notification id the waiting card
     * is shown under.
     */
    internal val waitingCards = linkedMapOf<String, NotificationCard>()
    private var nextId = 7000
    /**
     * True from the startForegroundService request until onStartCommand runs; it blocks a second
     * start and keeps render from stopping a service that still owes a startForeground call.
     */
    private var foregroundStartPending = false
    /**
     * Jobs run on the main thread, and the supervisor keeps one failing job from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val ringingSchedule = RingingAlertSchedule()
    /**
     * At most one active ringing repost job per call id.
     */
    internal val pendingRinging = mutableMapOf<String, Job>()
    internal val lastAlertedCards = mutableMapOf<String, NotificationCard>()
    internal val presentationRefreshes =
      NotificationRefreshSchedule<Card>(Card::sameDisplay)
    /**
     * At most one active throttled repost job per notification id.
     */
    internal val pendingPresentation = mutableMapOf<Int, Job>()
    internal var nextRingingPost = 0L

    /**
     * The channel id embeds a hash of the configured ringtone name, because a channel's sound is
     * fixed once it exists; a new ringtone therefore gets a new channel.
     */
    fun incomingChannelId(context: Context): String {
      val ringtoneName = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
        ?.getString("ExpoCallKitTelecomDefaultRingtone") ?: "default"
      // Worked example: a hashCode of -1 becomes 4294967295 as unsigned and "ffffffff" in hex, so
      // the id never holds a minus sign.
      return "conversations-incoming-v2-${ringtoneName.hashCode().toUInt().toString(16)}"
    }

    fun show(context: Context, id: String, state: Map<String, Any?>) {
      // render runs only when the roster reports a change.
      if (roster.put(id, state)) render(context)
    }

    /**
     * Posts a card for a call kept out of the roster and cancels it right
     * away, returning whether the post was accepted.
     */
    internal fun recordFiltered(context: Context, state: Map<String, Any?>): Boolean {
      val manager = context.getSystemService(NotificationManager::class.java)
      // A fresh id, so the short-lived post cannot replace any notification currently shown.
      val id = nextId++
      val card = card(context, state)
      // The third argument is callStyle, so only a ringing state gets the call style here.
      val posted = notify(
        manager, id, notification(context, card, state["status"] == "ringing"), card
      )
      cancelNotification(manager, id)
      // The call's notification intents are retired right after its one post.
      ConversationNotificationIntents.retire(state["id"] as String)
      return posted
    }

    internal fun refresh(context: Context, states: List<Map<String, Any?>>) {
      if (roster.refresh(states)) render(context)
    }

    /**
     * Reposts visible cards whose displayed content has changed, such as the
     * held summary of the foreground card.
     */
    internal fun refreshPresentation(context: Context) {
      // Returns early when no live call exists, so nothing is fetched from the notification
      // manager.
      val liveStates = roster.liveStates()
      if (liveStates.isEmpty()) return
      val manager = context.getSystemService(NotificationManager::class.java)
      // Only untagged notifications are matched, since every post here uses an id without a tag.
      val active = manager.activeNotifications
        .filter { it.tag == null }
        .associateBy { it.id }
      // The held summary belongs to the primary card only; the other cards get null.
      val held = roster.plan(foregroundCard?.id).heldSummary
      for (state in liveStates) {
        val id = state["id"] as String
        // avatarChanged makes a ringing card load its avatar again instead of keeping the one
        // already shown.
        val next = card(context, state, held.takeIf { foregroundCard?.id == id }, avatarChanged = true)
        // An ending primary is not refreshed; its card is fixed.
        val primary = foregroundCard?.let { it.id == id && !it.ending } == true
        val waitingNotification = waitingCards[id]
        // Resolves to the id the call is shown under: foregroundId for the primary, the waiting
        // entry's id for a non-ending waiting card, otherwise the call is skipped.
        val visibleNotificationId = (
          if (primary) {
            foregroundId
          } else {
            waitingNotification?.takeUnless { it.card.ending }?.notificationId
          }
          ) ?: continue
        // Cards the platform no longer shows are not posted again.
        if (active[visibleNotificationId] == null) continue
        val current = if (primary) {
          foregroundCard
        } else {
          waitingNotification?.card
        }
        if (current?.sameDisplay(next) == true) continue
        if (primary) {
          // The stored card and notification are replaced before the repost request, so the job
          // posts this newest content.
          foregroundCard = next
          foreground = notification(context, next)
        } else {
          waitingCards[id] = checkNotNull(waitingNotification).copy(card = next)
        }
        // Ringing cards are reposted through the ringing alert schedule.
        if (next.phase == CallPhase.RINGING) {
          requestRingingPost(context, id, allowCreate = false)
        } else {
          requestPresentationPost(context, visibleNotificationId, next)
        }
      }
    }

    private fun requestPresentationPost(context: Context, id: Int, card: Card) {
      // The refresh schedule records the newest card for this id; when it declines, no job is
      // needed.
      if (!presentationRefreshes.request(id, card)) return
      // An active job for this id will post the newest recorded card, so no second job is started.
      if (pendingPresentation[id]?.isActive == true) return
      val appContext = context.applicationContext
      // Lazy and registered before start, so the job is tracked before it runs.
      pendingPresentation[id] = scope.launch(start = CoroutineStart.LAZY) {
        // Waits out the refresh throttle, then posts the newest requested card.
        requestPresentation(id, appContext)
      }
      // Registered under the id before starting, so a render that runs meanwhile can find and
      // cancel it.
      pendingPresentation[id]!!.start()
    }

    private fun requestRingingPost(context: Context, id: String, allowCreate: Boolean) {
      // The running job for this call already posts the newest card, so the request is dropped.
      if (pendingRinging[id]?.isActive == true) return
      val appContext = context.applicationContext
      // Lazy and registered before start, so the job is tracked before it runs.
      pendingRinging[id] = scope.launch(start = CoroutineStart.LAZY) {
        // Waits until the ringing schedule lets the next post alert, then posts the newest card.
        requestRingingPostJob(id, appContext, allowCreate)
      }
      pendingRinging[id]!!.start()
    }

    /**
     * Tells the ringing schedule whether the platform kept the post carrying
     * this sequence number.
     */
    internal fun observeRingingPost(
      manager: NotificationManager,
      id: Int,
      postSequence: Long
    ) {
      // The schedule is told of the post first, and of its landing once a shown notification
      // under this id carries this exact sequence (or 1.1 s have passed).
      ringingSchedule.requested(postSequence)
      // Watching runs as a separate coroutine, so the caller continues at once.
      scope.launch { observeRingingPost(postSequence, manager, id) }
    }

    fun remove(context: Context, id: String) {
      // Retiring intents and clearing ending bookkeeping happen even when the roster does not
      // change.
      ConversationNotificationIntents.retire(id)
      endingIds.remove(id)
      endingCards.remove(id)
      if (roster.remove(id)) render(context)
    }

    /** Marks a call as ending, keeping the notification id its ending card is shown under. */
    internal fun ending(context: Context, id: String) {
      ConversationNotificationIntents.retire(id)
      // The first ending call for an id picks its notification id; repeated calls keep it. For
      // example, a call waiting under 7003 ends under 7003, the primary ends under foregroundId,
      // and a call with no shown card gets a new id.
      endingIds.getOrPut(id) {
        when {
          foregroundCard?.id == id -> checkNotNull(foregroundId)
          waitingCards[id] != null -> waitingCards[id]!!.notificationId
          else -> nextId++
        }
      }
      // Ending entries are recorded before render, which looks them up to place the ending card.
      if (roster.ending(id)) render(context)
    }

    private fun render(context: Context) {
      // Ringing work is dropped for calls that are no longer ringing.
      val liveRinging = roster.liveStates()
        .filter { it["status"] == "ringing" }
        .map { it["id"] }
        .toSet()
      // Keys are copied because entries are removed while iterating.
      for (id in pendingRinging.keys.toList()) {
        if (id !in liveRinging) {
          pendingRinging.remove(id)?.cancel()
        }
      }
      // Alert records for calls that stopped ringing are discarded too.
      lastAlertedCards.keys.removeAll { it !in liveRinging }

      // The plan is asked with the current primary's id, which the roster may use when choosing
      // the primary.
      val plan = roster.plan(foregroundCard?.id)
      val manager = context.getSystemService(NotificationManager::class.java)
      // Drop waiting cards that are no longer planned as waiting.
      val planWaiting = plan.waiting.map { it["id"] as String }.toSet()
      val plannedPrimary = plan.primary
      val primaryId = plannedPrimary?.get("id") as? String
      // An ending primary stays under the id it was reserved; any other primary uses
      // FOREGROUND_ID.
      val primaryNotificationId = primaryId?.let { endingIds[it] ?: FOREGROUND_ID }
      for (id in waitingCards.keys.toList()) {
        if (id !in planWaiting) {
          val dropped = waitingCards.remove(id)!!
          // The primary may now be shown under this id.
          if (primaryNotificationId == null || dropped.notificationId != primaryNotificationId) {
            cancelNotification(manager, dropped.notificationId)
          }
        }
      }
      // The old foreground notification goes unless the primary or an
      // ending card still uses its id.
      val staleForeground = foregroundId
      if (
        staleForeground != null &&
        primaryNotificationId != staleForeground &&
        staleForeground !in endingIds.values
      ) {
        cancelNotification(manager, staleForeground)
      }

      val previousForeground = foregroundCard
      val previousForegroundId = foregroundId
      val next = plannedPrimary?.let { card(context, it, plan.heldSummary) }
      // With a planned primary the card is unchanged only when it displays the same as the current
      // one; with none it is unchanged only if no primary was shown.
      val unchanged = next?.let { foregroundCard?.sameDisplay(it) == true } ?: (foregroundCard == null)
      if (!unchanged) {
        foreground = next?.let { notification(context, it) }
        foregroundCard = next
        // The foreground fields change together, so onStartCommand reads a consistent
        // notification, card and id.
        foregroundId = primaryNotificationId
      }
      for (queued in plan.waiting) {
        val id = queued["id"] as String
        val card = card(context, queued)
        val existing = waitingCards[id]
        if (existing?.card?.sameDisplay(card) == true) continue
        // An ending call keeps its reserved id, a known waiting call keeps its current id, and
        // only a new call takes a fresh id.
        val notificationId = endingIds[id] ?: existing?.notificationId ?: nextId++
        waitingCards[id] = NotificationCard(notificationId, card)
        // Ringing cards go through the alert schedule, ongoing-to-ongoing changes through the
        // throttle, and every other change is posted at once.
        if (card.phase == CallPhase.RINGING) {
          requestRingingPost(context, id, allowCreate = true)
        } else if (existing?.card?.phase == CallPhase.ONGOING && card.phase == CallPhase.ONGOING) {
          requestPresentationPost(context, notificationId, card)
        } else {
          // Waiting cards posted directly use the plain style with a title and a hang-up action
          // instead of the call style.
          notify(manager, notificationId, notification(context, card, callStyle = false), card)
        }
      }

      val intent = Intent(context, ConversationService::class.java)
      if (next == null) {
        if (!foregroundStartPending) {
          // The running instance stops itself; with none, the service is stopped through the
          // context. Skipped while a start is pending, as onStartCommand will then find no primary
          // and stop.
          instance?.stopPresentation() ?: context.stopService(intent)
        }
      } else if (unchanged) {
        // The primary is unchanged; nothing to post.
      } else if (
        next.phase == CallPhase.ONGOING &&
        previousForeground?.phase == CallPhase.ONGOING &&
        previousForeground.id == next.id &&
        previousForegroundId == foregroundId &&
        instance?.postedForeground != null
      ) {
        // The same ongoing call is already in the foreground; a throttled
        // repost is enough.
        requestPresentationPost(context, checkNotNull(foregroundId), next)
      } else if (
        next.phase == CallPhase.RINGING &&
        previousForeground?.id == next.id &&
        previousForegroundId == foregroundId &&
        instance?.postedForeground != null
      ) {
        // The same ringing call is already in the foreground; repost it
        // through the ringing alert schedule.
        requestRingingPost(context, next.id, allowCreate = false)
      } else if (!foregroundStartPending) {
        // Set before the request so a render during the start does not request a second one.
        foregroundStartPending = true
        try {
          ContextCompat.startForegroundService(context, intent)
        } catch (error: Exception) {
          // Reset when the request throws, so a later render can request again; the error still
          // propagates.
          foregroundStartPending = false
          throw error
        }
      }
    }

    /** Posts a notification and records it for the refresh throttle when accepted. */
    internal fun notify(
      manager: NotificationManager,
      id: Int,
      notification: Notification,
      card: Card
    ): Boolean {
      // Refusals are logged and reported as false instead of failing the caller.
      val accepted = postNotification({ manager.notify(id, notification) }) { refusal ->
        Log.w("ExpoCallKitTelecom", "Notification post refused: $refusal")
      }
      // Only accepted posts are recorded for the throttle.
      if (accepted) presentationRefreshes.posted(id, card, SystemClock.elapsedRealtimeNanos())
      return accepted
    }

    private fun cancelNotification(manager: NotificationManager, id: Int) {
      // Queued refreshes for this id are dropped before it is cancelled.
      pendingPresentation.remove(id)?.cancel()
      presentationRefreshes.remove(id)
      manager.cancel(id)
    }

    private fun clearPresentationRefreshes() {
      // Both the running jobs and the recorded posts are cleared, so a new presentation starts
      // without throttle history.
      cancelNotificationRefreshJobs(pendingPresentation)
      presentationRefreshes.clear()
    }

    private fun placeholder(context: Context): Notification {
      val manager = context.getSystemService(NotificationManager::class.java)
      val channelId = "conversations-ongoing-v2"
      // Creating an existing channel again is harmless, and this soundless low-importance channel
      // has the same id as the ongoing channel.
      manager.createNotificationChannel(
        NotificationChannel(
          channelId,
          "Ongoing calls",
          NotificationManager.IMPORTANCE_LOW
        ).apply { setSound(null, null) }
      )
      return NotificationCompat.Builder(context, channelId)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Call")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
    }

    private fun card(
      context: Context,
      state: Map<String, Any?>,
      held: String? = null,
      avatarChanged: Boolean = false
    ): Card {
      val id = state["id"] as String
      // Ending cards come from the cache when present, so their content is resolved once per call.
      if (state["status"] == "ending") {
        return endingCards.getOrPut(id) {
          val content = ConversationPresentation.resolve(
            state,
            CallPhase.ENDING,
            CallNotificationContent(endingTitle = "Ending call\u2026")
          )
          // Only the resolved ending title is kept, defaulting to "Ending call…".
          Card(
            id,
            CallPhase.ENDING,
            CallNotificationContent(title = content.endingTitle, channelId = "conversations-ongoing-v2"),
            null,
            null,
            ending = true
          )
        }
      }

      val ringing = state["status"] == "ringing"
      val phase = if (ringing) CallPhase.RINGING else CallPhase.ONGOING
      val channel = if (ringing) {
        incomingChannelId(context)
      } else {
        "conversations-ongoing-v2"
      }
      // Only the first member of the state is read.
      val member = (state["members"] as? List<*>)?.firstOrNull() as? Map<String, Any?>
      val payload = state["payload"] as? Map<String, Any?>
      val callerId = (payload?.get("caller") as? Map<String, Any?>)
        ?.let { NativeCaller.parse(it) }
      // A caller parsed from the payload wins over the address derived from the member, and the
      // same order holds for the title, which falls back to "Caller".
      val caller = callerId?.address()?.toString() ?: callerAddress(context, member)?.toString()
      val title = callerId?.displayName ?: member?.get("displayName")?.toString() ?: "Caller"
      val fullScreenIntent = if (ringing) {
        // Every call uses request code 0, so the call id in the data URI is what keeps each call's
        // full-screen intent distinct from another's.
        PendingIntent.getActivity(
          context,
          0,
          Intent(context, ConversationActivity::class.java).setData(
            Uri.Builder().scheme("voip-conversation").authority(context.packageName).appendPath(id).build()
          ),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      } else {
        null
      }
      val content = ConversationPresentation.resolve(
        state,
        phase,
        CallNotificationContent(
          title = title,
          fullScreenIntent = fullScreenIntent,
          channelId = channel,
          heldSummary = held
        )
      )
      // A ringing card keeps the avatar of the ringing card already shown,
      // unless asked to refresh it.
      val previous = if (ringing && !avatarChanged) {
        (foregroundCard?.takeIf { it.id == id } ?: waitingCards[id]?.card)
          ?.takeIf { it.phase == CallPhase.RINGING }
      } else {
        null
      }
      // Keeping the shown avatar avoids a display change between posts of the same ringing call.
      val avatar = if (previous != null) previous.content.avatar else content.avatar
      val resolved = content.copy(
        // Fresh copies of the actions, with plain-string titles.
        extraActions = content.extraActions.map {
          // Titles are turned into plain strings, matching how Card compares actions by title
          // text.
          NotificationCompat.Action.Builder(it.iconCompat, it.title?.toString(), it.actionIntent).build()
        },
        heldSummary = if (held == null) null else content.heldSummary,
        avatar = avatar
      )
      val hostContactId = callerId?.hostContactID
      // The key records what the avatar would load: a resource or URI when IconCompat can tell,
      // otherwise the Icon itself.
      val avatarKey = resolved.avatar?.let { avatar ->
        val icon = IconCompat.createFromIcon(context, avatar)
        when {
          icon == null -> AvatarKey.Instance(avatar)
          icon.type == Icon.TYPE_RESOURCE -> AvatarKey.Resource(icon.resPackage, icon.resId)
          icon.type == Icon.TYPE_URI || icon.type == Icon.TYPE_URI_ADAPTIVE_BITMAP -> {
            AvatarKey.ContentUri(icon.uri)
          }
          else -> AvatarKey.Instance(avatar)
        }
      }
      // isVideo is true only when the state holds exactly true.
      return Card(
        id,
        phase,
        resolved,
        caller,
        hostContactId,
        avatarKey = avatarKey,
        isVideo = state["isVideo"] == true
      )
    }

    internal fun notification(
      context: Context,
      card: Card,
      callStyle: Boolean = true
    ): Notification {
      val id = card.id
      val content = card.content
      val ringing = card.phase == CallPhase.RINGING
      val manager = context.getSystemService(NotificationManager::class.java)
      val incomingChannel = if (ringing) incomingChannelId(context) else "conversations-ongoing-v2"
      val channel = checkNotNull(content.channelId)
      // The channel is created only when the card's channel is the one expected for its phase: the
      // ringtone channel when ringing, the ongoing channel otherwise.
      if (channel == incomingChannel) {
        val ringtoneName = context.packageManager
          .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
          .metaData
          ?.getString("ExpoCallKitTelecomDefaultRingtone") ?: "default"
        // The ringtone name loses its extension and is looked up in res/raw, for example
        // "ring.mp3" becomes "ring"; id 0 means no such resource, and the system default ringtone
        // is used.
        val ringtone = context.resources.getIdentifier(
          ringtoneName.substringBeforeLast('.'),
          "raw",
          context.packageName
        ).takeIf { it != 0 }
          ?.let { Uri.parse("android.resource://${context.packageName}/$it") }
          ?: Settings.System.DEFAULT_RINGTONE_URI
        manager.createNotificationChannel(
          NotificationChannel(
            channel,
            if (ringing) "Incoming calls" else "Ongoing calls",
            if (ringing) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
          ).apply {
            // Only ringing channels get a sound; ongoing ones are silent.
            setSound(
              if (ringing) ringtone else null,
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            )
          }
        )
      }
      // Ending cards get a minimal notification with a single action, and no person or call style.
      if (card.ending) {
        return NotificationCompat.Builder(context, channel)
          .setSmallIcon(android.R.drawable.sym_call_incoming)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setContentTitle(content.title)
          // Lets the user retry ending the call.
          .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "End",
            notificationAction(context, id, "retryEnd")
          )
          .build()
      }
      // The same person feeds both the notification and its call style.
      val person = Person.Builder()
        .setUri(card.callerUri)
        .setKey(card.callerKey)
        .setName(content.title)
        .setIcon(content.avatar?.let { IconCompat.createFromIcon(context, it) })
        .setImportant(true)
        .build()
      val builder = NotificationCompat.Builder(context, channel)
        .addPerson(person)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setOngoing(true)
        // Only ringing cards alert again on every post.
        .setOnlyAlertOnce(!ringing)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setFullScreenIntent(content.fullScreenIntent, ringing)
        .setContentIntent(
          content.contentIntent
            ?: ConversationNotificationIntents.activity(context, id)
        )
      // The summary is set as content text and also written into EXTRA_TEXT of the extras.
      content.heldSummary?.let { summary ->
        builder.setContentText(summary)
        builder.addExtras(Bundle().apply { putCharSequence(Notification.EXTRA_TEXT, summary) })
      }
      if (callStyle) {
        // Ringing cards get the incoming style with a decline broadcast; other cards get the
        // ongoing style with an end broadcast.
        builder.setStyle(
          (
            if (ringing) {
              NotificationCompat.CallStyle.forIncomingCall(
                person,
                notificationAction(context, id, "decline"),
                ConversationNotificationIntents.activity(context, id, true)
              )
            } else {
              NotificationCompat.CallStyle.forOngoingCall(person, notificationAction(context, id, "end"))
            }
            ).setIsVideo(card.isVideo)
        )
      } else {
        builder
          .setContentTitle(content.title)
          .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            context.getString(R.string.expo_callkit_telecom_hang_up),
            notificationAction(context, id, "end")
          )
      }
      // Extra actions follow the built-in ones.
      content.extraActions.forEach(builder::addAction)
      return builder.build().apply {
        // For ringing cards the sound repeats until the notification is cancelled or the shade is
        // opened.
        if (ringing) flags = flags or Notification.FLAG_INSISTENT
      }
    }

    /** Broadcast to ConversationReceiver for a notification action. */
    private fun notificationAction(
      context: Context,
      id: String,
      command: String
    ): PendingIntent = PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, ConversationReceiver::class.java)
        .setAction(command)
        .setData(
          Uri.Builder()
            .scheme("voip-conversation")
            .authority(context.packageName)
            .appendPath(id)
            .appendPath(command)
            .build()
        )
        .putExtra("id", id),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

  }
}
