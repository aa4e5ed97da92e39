package app.phone.nativebridge

import android.content.Context
import android.telephony.PhoneNumberUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * How the ringing screen presents an incoming call.
 *
 * It folds the best identity we have — the live call's freshest display name, the
 * resolved caller card, the call's line, and the signals the assistant already holds
 * (favourite, prior rings, a recent note) — into one immutable value.
 */
internal object PhoneRingingState {

    /**
     * A note stays evidence of the assistant's knowledge for two weeks. Past that the
     * ringing screen stops quoting it.
     */
    private const val NOTE_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * Day differences divide midnight-to-midnight spans by this fixed 24 hours.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Derive the presentation for an incoming call.
     *
     * Pure by injection — the clock, the zone, and the number formatter are parameters.
     * [current] wires in the real sources.
     */
    fun build(
        caller: RingingCaller,
        surface: PhoneCallSurface?,
        card: PhoneCallerCardCache.Card?,
        now: Long,
        zone: TimeZone,
        format: (String) -> String,
    ): PhoneRinging {
        val number = caller.number?.takeIf { it.isNotBlank() }
        // A caller name that only repeats the number, or the generic "Phone call" label, counts as
        // no name.
        var name = caller.name.takeIf { it != number && it != "Phone call" }
        // Likewise a card whose name is just its own number contributes no name.
        val cached = card?.name?.takeIf { it != card.number }

        // The live call is the newest truth — a name it already resolved outranks a
        // cached read. A card name outranks the bare number.
        name = surface?.callerName ?: name ?: cached ?: number ?: caller.name

        // Null initials mark a title with no personal name. They gate the formatted title, the
        // number in the subtitle, the given name and the avatar tone below.
        val initials = PhoneCallAvatarIcon.initials(name)
        // A pretty number is only worth showing for a callback nobody resolved to a name.
        if (initials == null && name.any(Char::isDigit)) {
            name = format(name)
        }

        // Rings earlier today, plus this one.
        val rings = card?.rings.orEmpty()
        // The window runs from local midnight up to, but not including, now; the +1 adds the
        // current ring. Two earlier rings today give 3, "rang you 3 times today".
        val today = rings.count { it in startOfDay(now, zone) until now } + 1
        val history = when (today) {
            1 -> null
            2 -> "rang you twice today"
            else -> "rang you $today times today"
        }
        // The number joins the subtitle only when a name holds the title, since otherwise the
        // title already shows it. Nothing to show yields null, not an empty string.
        val subtitle = listOfNotNull(number?.takeIf { initials != null }?.let(format), history)
            .joinToString(" · ")
            .ifEmpty { null }

        // First whitespace-separated word of a named title: "Ana Ruiz" gives "Ana".
        val givenName = name.takeIf { initials != null }
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.firstOrNull()

        // A note without a recent moment it was taken cannot be placed in "today / on <day>",
        // so it is not quoted at all.
        val notedAt = card?.noteAt?.takeIf { now - it < NOTE_MS }
        // Quoted only when there is both note text and a timestamp less than 14 days old.
        val note = card?.note?.let { remembered ->
            notedAt?.let { at ->
                val who = givenName?.let { "$it told your assistant" } ?: "Told your assistant"
                val day = dayPhrase(at, now, zone)
                "${listOfNotNull(who, day).joinToString(" ")}: “$remembered”"
            }
        }

        // callerLabel cuts the given name at the first "·" and falls back to "Caller" when nothing
        // is left.
        return PhoneRinging(
            name = name,
            subtitle = subtitle,
            lineLabel = surface?.lineLabel ?: caller.label,
            lineKind = surface?.lineKind,
            accountInitial = surface?.accountInitial,
            accountTone = surface?.accountTone,
            tone = if (initials != null && surface?.unknownCaller != true) {
                // An unknown caller gets no tone. Otherwise the live surface's tone wins over one
                // derived from the name.
                surface?.avatarTone ?: PhoneCallAvatarIcon.hue(name)
            } else {
                null
            },
            initials = initials,
            callerLabel = givenName
                ?.substringBefore("·")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: "Caller",
            favourite = card?.favourite == true,
            context = note,
            request = surface?.takeIf { it.asksToJoin && !it.done },
        )
    }

    /** "today" / "yesterday" / "on Tuesday" / "on 3 Jul" — the day a note was taken. */
    fun dayPhrase(at: Long, now: Long, zone: TimeZone, locale: Locale = Locale.getDefault()): String {
        // Compares local midnights, so 23:59 yesterday and 00:01 today are one day apart. Rounding
        // to whole days keeps a 23- or 25-hour day across a clock change one day. A timestamp
        // after now gives zero or less and reads "today".
        val daysAgo = ((startOfDay(now, zone) - startOfDay(at, zone) + DAY_MS / 2) / DAY_MS).toInt()
        return when {
            daysAgo <= 0 -> "today"
            daysAgo == 1 -> "yesterday"
            daysAgo < 7 -> "on " + SimpleDateFormat("EEEE", locale).apply { timeZone = zone }.format(at)
            else -> "on " + SimpleDateFormat("d MMM", locale).apply { timeZone = zone }.format(at)
        }
    }

    private fun startOfDay(at: Long, zone: TimeZone): Long =
        Calendar.getInstance(zone).apply {
            timeInMillis = at
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** Resolve against the real sources. */
    fun current(context: Context): PhoneRinging {
        val caller = PhoneV2Calls.ringingCaller()
        // Only this ringing call's freshest surface may drive it. A surface can outlive
        // the call that produced it, so trusting any surface would let a previous call's
        // asksToJoin or callerName bleed into this one.
        val surface = PhoneLiveUpdate.current?.takeIf { PhoneV2Calls.ownsCall(it.callId) }
        val card = PhoneCallerCardCache.lookup(context, caller.number)
        return build(
            caller = caller,
            surface = surface,
            card = card,
            now = System.currentTimeMillis(),
            zone = TimeZone.getDefault(),
            format = ::formatNumber,
        )
    }

    /**
     * Rebuild whenever either source can have changed: the call itself, or a surface
     * the enricher has just resolved. Returns a cancel function.
     */
    fun observe(context: Context, scope: CoroutineScope, onChange: (PhoneRinging) -> Unit): () -> Unit {
        // Every trigger re-reads all sources through current, not only the one that fired.
        val refresh = { onChange(current(context)) }
        val voiceEvents = PhoneVoiceEvents.emitter.observe(refresh)
        val surfaces = scope.launch {
            PhoneLiveUpdate.surfaces.collect { refresh() }
        }
        // Cancelling must both remove the voice-event listener and stop the surface collection, or
        // updates keep arriving.
        return {
            voiceEvents()
            surfaces.cancel()
        }
    }

    /** Render a raw number as the user would dial it, with spaces instead of dashes. */
    fun formatNumber(number: String): String {
        // A default locale with no country falls back to US formatting.
        val region = Locale.getDefault().country.ifEmpty { "US" }
        // A number the formatter cannot handle is kept as given.
        return (PhoneNumberUtils.formatNumber(number, region) ?: number).replace('-', ' ')
    }
}
