/*
 * Matches call-ended events to calls reserved by server call id and drops repeated event ids.
 * Event ids and finished entries expire lazily, only when reserve or accept runs, 120 seconds
 * after they were seen or after their retention deadline. An entry that was never admitted is
 * dropped as soon as it is both settled and removed.
 */
package expo.modules.callkittelecom.conversations

import android.os.SystemClock

class NativeEndedIntake(
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    private val entries = mutableMapOf<String, Entry>()
    private val events = mutableMapOf<String, Long>()

    fun reserve(server: String, id: String): Entry {
        val at = now()
        prune(at)
        // Reserving a known server id keeps its Entry and original id and only refreshes flags and
        // retention, e.g. reserving at 0 and again at 50_000 keeps it until 170_000.
        return entries.getOrPut(server) { Entry(id, server, at + Retention) }.apply {
            pending = true
            live = true
            retainedUntil = maxOf(retainedUntil, at + Retention)
        }
    }

    fun accept(payload: NativeCallEnded, onConsumed: () -> Unit = {}): Entry? {
        val at = now()
        prune(at)
        // A duplicate returns null without calling onConsumed; an unknown server id still records
        // the event.
        if (payload.eventId in events) return null
        events[payload.eventId] = at
        onConsumed()
        return entries[payload.serverCallId]?.also { it.intent = Intent(payload) }
    }

    fun admitted(entry: Entry) {
        entry.admitted = true
    }

    fun settled(entry: Entry) {
        entry.pending = false
        discardUnreported(entry)
    }

    fun removed(entry: Entry) {
        entry.live = false
        entry.retainedUntil = maxOf(entry.retainedUntil, now() + Retention)
        discardUnreported(entry)
    }

    private fun discardUnreported(entry: Entry) {
        // The identity check stops a stale Entry from removing a newer one stored under the same
        // server id.
        if (!entry.live && !entry.pending && !entry.admitted && current(entry)) entries.remove(entry.serverCallId)
    }

    fun current(entry: Entry): Boolean = entries[entry.serverCallId] === entry

    private fun prune(at: Long) {
        events.entries.removeAll { at - it.value > Retention }
        entries.entries.removeAll { !it.value.live && !it.value.pending && at > it.value.retainedUntil }
    }

    class Intent(val payload: NativeCallEnded) {
        var emitted = false
    }

    class Entry(
        val id: String,
        val serverCallId: String,
        var retainedUntil: Long,
    ) {
        var pending = true
        var live = true
        var admitted = false
        var intent: Intent? = null
    }

    private companion object {
        const val Retention = 120_000L
    }
}
