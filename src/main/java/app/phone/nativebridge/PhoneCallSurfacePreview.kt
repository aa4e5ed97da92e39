/*
 * Serves a QA preview of each call surface: the incoming-call screen, a heads-up notification or a
 * Live Update, all fed from fixed sample data rather than a live call. Every entry point first
 * checks a manifest meta-data flag, whose answer is cached after the first lookup. show clears any
 * earlier preview and then dispatches on the surface name; the sample cards are built by passing
 * literal maps to PhoneCallSurface.parse. The incoming screen is started with a variant extra,
 * which ringing later reads back to build the matching PhoneRinging state. All sample cards share
 * one call id, so clear removes only a Live Update that belongs to the preview.
 */
package app.phone.nativebridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.Calendar
import java.util.TimeZone

/**
 * QA harness: summons each call card state directly so a tester can look at the real surface
 * without a live call.
 *
 *   surfaces:  incoming | liveUpdate | headsUp | clear
 *   variants:  fav | unknown | request                 (incoming)
 *              a stage such as needsYou | done, or needsYouLater   (liveUpdate)
 *              plain | request                         (headsUp)
 *
 * Gated on the [FLAG] manifest meta-data, so a build without it treats every request as inert.
 */
internal object PhoneCallSurfacePreview {
  private const val FLAG = "app.phone.CALL_SURFACE_PREVIEW"
  private const val HEADS_UP_CHANNEL = "phone-surface-preview"
  /**
   * Used by headsUp to post the notification and by clear to cancel it; the PendingIntent takes
   * this value plus one as its request code.
   */
  private const val HEADS_UP_ID = 0x2E
  /**
   * clear compares the current Live Update's callId against this, so a Live Update for a real call
   * is left alone.
   */
  private const val CALL_ID = "qa-call"

  /**
   * Null means the manifest has not been read yet. Two threads racing on the first call both
   * compute the same value.
   */
  @Volatile private var flagged: Boolean? = null

  /** True only when the app's manifest meta-data sets [FLAG]; the answer is cached. */
  fun allowed(context: Context): Boolean {
    flagged?.let { return it }
    // Any exception from the package lookup yields false, and that false is cached like a real
    // answer.
    val on = runCatching {
      val app =
          context.packageManager.getApplicationInfo(
              context.packageName, PackageManager.GET_META_DATA)
      // metaData is null when the manifest declares no meta-data, and the comparison with true
      // turns that into false.
      app.metaData?.getBoolean(FLAG, false) == true
    }.getOrDefault(false)
    flagged = on
    return on
  }

  /** [intent] asks for a preview and this build permits one. */
  fun requested(context: Context, intent: Intent): Boolean =
      intent.getBooleanExtra("preview", false) && allowed(context)

  /**
   * Shows one call surface for QA. Returns false for an unknown [surface] or when previews
   * aren't allowed.
   */
  fun show(context: Context, surface: String, variant: String?): Boolean {
    // Checked before clear, so a refused request changes no notifications.
    if (!allowed(context)) return false
    // needsYouLater updates the preview Live Update in place; everything else starts clean.
    val later = surface == "liveUpdate" && variant == "needsYouLater"
    // An unknown surface also clears before returning false. The surface "clear" does nothing
    // beyond this step.
    if (!later) clear(context)
    when (surface) {
      "incoming" -> {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // variant defaults to fav, and ringing reads it back.
        context.startActivity(
            Intent(context, PhoneIncomingCallActivity::class.java)
                .putExtra("preview", true)
                .putExtra("variant", variant ?: "fav")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      "headsUp" -> headsUp(context, variant == "request")
      "liveUpdate" ->
          PhoneLiveUpdate.sync(
              context,
              if (later) liveUpdate("needsYou", true) else liveUpdate(variant ?: "needsYou"))
      "clear" -> Unit
      else -> return false
    }
    return true
  }

  /**
   * Cancels the preview heads-up and takes down the Live Update when it belongs to the preview
   * call.
   */
  private fun clear(context: Context) {
    context.getSystemService(NotificationManager::class.java).cancel(HEADS_UP_ID)
    if (PhoneLiveUpdate.current?.callId == CALL_ID) {
      runCatching { PhoneLiveUpdate.sync(context, null) }
    }
  }

  /**
   * The actions follow the stage: needsYou gives notNow, listen and join; done gives none; any
   * other stage gives reply:0, reply:1 and takeover. The later flag changes only the detail text.
   * startedAt is set 48 seconds in the past, so the card shows a call already under way.
   */
  private fun liveUpdate(stage: String, later: Boolean = false): PhoneCallSurface =
      PhoneCallSurface.parse(
          mapOf(
              "callId" to CALL_ID,
              "requestId" to "qa-request",
              "callerName" to "Daniel Park",
              "callerInitials" to "DP",
              "lineLabel" to "Work",
              "lineKind" to "work",
              "handledBy" to "assistant",
              "stage" to stage,
              "summary" to "Invoice #1042 before 5 PM",
              "detail" to
                  if (later) "He says the PDF can wait until tomorrow."
                  else "He's holding while I check with you.",
              "startedAt" to (System.currentTimeMillis() - 48_000).toDouble(),
              "actions" to
                  (if (stage == "needsYou") listOf("notNow", "listen", "join")
                  else if (stage == "done") emptyList()
                  else listOf("reply:0", "reply:1", "takeover")),
              "replies" to listOf("Take a message", "Call back later"),
              "notNow" to "the assistant handles it",
              "outcome" to "Approved invoice #1042. He'll send the PDF today.",
              "outcomeBy" to "assistant"))

  /**
   * Takes now from its caller so the card's startedAt, 52 seconds earlier, matches the clock used
   * by the rest of the ringing state. The card marks the caller as unknown and carries account
   * fields plus three transcript turns.
   */
  private fun request(now: Long): PhoneCallSurface =
      PhoneCallSurface.parse(
          mapOf(
              "callId" to CALL_ID,
              "requestId" to "qa-request",
              "callerName" to "Nadia · Oakleaf Tea",
              "callerInitials" to "NO",
              "lineLabel" to "Main line",
              "lineKind" to "other",
              "accountLabel" to "Kiln Studio",
              "accountId" to "qa-kiln",
              "accountInitial" to "K",
              "accountTone" to "#c0562f",
              "unknownCaller" to true,
              "handledBy" to "assistant",
              "stage" to "needsYou",
              "summary" to "Wants a packaging quote",
              "startedAt" to (now - 52_000).toDouble(),
              "actions" to listOf("notNow", "listen", "join"),
              "replies" to listOf("Take a message", "Call back later"),
              "notNow" to "the assistant takes a message",
              "transcriptCount" to 5,
              "turns" to listOf(
                  mapOf(
                      "speaker" to "caller",
                      "text" to "Hi, I'm Nadia from Oakleaf Tea. We need our packaging redesigned before a March launch. Is there someone I can talk to about a quote?",
                      "at" to "0:14",
                  ),
                  mapOf(
                      "speaker" to "assistant",
                      "text" to "Of course. Do you have a budget in mind?",
                      "at" to "0:31",
                  ),
                  mapOf(
                      "speaker" to "caller",
                      "text" to "Around eight thousand, and the printer needs files by mid-January.",
                      "at" to "0:44",
                  ),
              )))

  /**
   * An unknown variant gives a bare number with no card or memory. A request variant gives the
   * request card with no memory. Any other or missing variant gives a favourite contact with an
   * answered card and a cached memory card.
   */
  fun ringing(intent: Intent): PhoneRinging {
    val now = System.currentTimeMillis()
    val zone = TimeZone.getDefault()
    val variant = intent.getStringExtra("variant")
    when (variant) {
      "unknown" -> {
        // The raw number fills both the name and the number fields, so the screen has no contact
        // name to show.
        val caller = RingingCaller("+447700900123", "+447700900123", null)
        return PhoneRingingState.build(
            caller, null, null, now, zone, PhoneRingingState::formatNumber)
      }
      "request" ->
          return PhoneRingingState.build(
              RingingCaller("Nadia · Oakleaf Tea", "+447700900461", null),
              request(now),
              null,
              now,
              zone,
              PhoneRingingState::formatNumber)
    }
    val caller = RingingCaller("Mom", "+14155550134", null)
    val card =
        PhoneCallSurface.parse(
            mapOf(
                "callId" to CALL_ID,
                "callerName" to "Mom",
                "callerInitials" to "M",
                "lineLabel" to "Personal",
                "lineKind" to "personal",
                "handledBy" to "owner",
                "stage" to "answered",
                "startedAt" to now.toDouble(),
                "actions" to emptyList<String>()))
    // The single ring is 2,400,000 ms, which is 40 minutes before now. The note is dated by
    // lastSunday.
    val memory =
        PhoneCallerCardCache.Card(
            number = "+14155550134",
            name = "Mom",
            favourite = true,
            note = "Call me about Sunday lunch.",
            noteAt = lastSunday(now, zone),
            rings = listOf(now - 2_400_000),
        )
    return PhoneRingingState.build(caller, card, memory, now, zone, PhoneRingingState::formatNumber)
  }

  /** The Sunday before [now], with the hour set to 11. */
  private fun lastSunday(now: Long, zone: TimeZone): Long {
    val cal = Calendar.getInstance(zone)
    cal.timeInMillis = now
    // Stepping back one day before testing means a Sunday "now" yields the Sunday seven days
    // earlier. A Wednesday steps back three days.
    do {
      cal.add(Calendar.DAY_OF_YEAR, -1)
    } while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
    // Only the hour is replaced; the minutes, seconds and milliseconds keep the values taken from
    // now.
    cal.set(Calendar.HOUR_OF_DAY, 11)
    return cal.timeInMillis
  }

  private fun headsUp(context: Context, asks: Boolean) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel =
        NotificationChannel(
            HEADS_UP_CHANNEL, "Call preview", NotificationManager.IMPORTANCE_HIGH).apply {
              // A null sound keeps the high-importance preview silent.
              setSound(null, null)
            }
    manager.createNotificationChannel(channel)
    // Tapping either heads-up opens the incoming screen in the fav variant, whatever asks is.
    // FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent.
    val open =
        PendingIntent.getActivity(
            context,
            HEADS_UP_ID + 1,
            Intent(context, PhoneIncomingCallActivity::class.java)
                .putExtra("preview", true)
                .putExtra("variant", "fav"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // When asks is true the notification carries the request card; otherwise no card is attached.
    val surface = if (asks) request(System.currentTimeMillis()) else null
    val spec =
        if (surface != null) {
          // The line joins whichever of lineLabel and accountLabel are non-null, e.g. "Main line ·
          // Kiln Studio". The avatar pair of initial and tone is passed only when both values are
          // present.
          PhoneCallNotification.Spec(
              key = "preview:$CALL_ID",
              callerName = surface.callerName,
              number = "+447700900461",
              line = listOfNotNull(surface.lineLabel, surface.accountLabel).joinToString(" · "),
              callWaiting = true,
              surface = surface,
              null,
              null,
              surface.accountInitial?.let { initial ->
                surface.accountTone?.let { tone -> initial to tone }
              },
              null)
        } else {
          // The unnamed arguments here include a hue computed from the caller name by
          // PhoneCallAvatarIcon.hue.
          PhoneCallNotification.Spec(
              key = "preview:$CALL_ID",
              callerName = "Daniel Park",
              number = "+14155550111",
              line = "Work",
              callWaiting = true,
              surface = null,
              "Clients",
              PhoneCallAvatarIcon.hue("Daniel Park"),
              null,
              null)
        }
    // Posting under HEADS_UP_ID replaces any earlier preview heads-up, and lets clear cancel it.
    manager.notify(HEADS_UP_ID, PhoneCallNotification.build(context, HEADS_UP_CHANNEL, spec, open))
  }
}
