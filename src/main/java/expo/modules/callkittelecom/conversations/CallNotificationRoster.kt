/*
 * Tracks call states by id in insertion order and chooses which call a notification shows as
 * primary and which are listed as waiting. Each entry is stamped with a sequence number whenever
 * its phase changes, with reconnecting counted as connected, so the most recently entered active
 * or held call wins. put, refresh, remove and ending each report whether anything changed. refresh
 * only updates ids that are already tracked.
 */
package expo.modules.callkittelecom.conversations

internal class CallNotificationRoster {
    private data class Entry(val state: Map<String, Any?>, val entered: Long)

    /**
     * A monotonic counter stamped onto an entry each time it enters a new phase.
     */
    private var sequence = 0L
    private val entries = linkedMapOf<String, Entry>()

    fun put(id: String, state: Map<String, Any?>): Boolean {
        val next = state + ("id" to id)
        val current = entries[id]
        // An identical state is a no-op and reports no change.
        if (current?.state == next) return false
        val previousPhase =
            current?.state?.let { value -> if (value["status"] == "reconnecting") "connected" else value["status"] }
        val phase = if (next["status"] == "reconnecting") "connected" else next["status"]
        // For example, connected then reconnecting keeps the old stamp, while connected then held
        // takes a new one.
        val entered =
            if (current == null || previousPhase != phase) {
                ++sequence
            } else {
                current.entered
            }
        entries[id] = Entry(next, entered)
        return true
    }

    fun refresh(states: List<Map<String, Any?>>): Boolean {
        var changed = false
        states.forEach { state ->
            val id = state["id"] as String
            if (entries.containsKey(id) && put(id, state)) changed = true
        }
        return changed
    }

    fun remove(id: String): Boolean = entries.remove(id) != null

    fun ending(id: String): Boolean =
        entries[id]?.let { put(id, it.state + ("status" to "ending")) } == true

    fun liveStates(): List<Map<String, Any?>> =
        entries.values.map { it.state }.filter { state ->
            state["status"] in
                listOf("ringing", "dialing", "connecting", "connected", "reconnecting", "held")
        }

    data class Plan(
        val primary: Map<String, Any?>?,
        val waiting: List<Map<String, Any?>>,
        val heldCount: Int,
    ) {
        val heldSummary
            get() =
                when (heldCount) {
                    0 -> null
                    1 -> "1 call on hold"
                    else -> "$heldCount calls on hold"
                }
    }

    fun plan(retainedPrimaryId: String? = null): Plan {
        val active =
            entries.values.filter {
                it.state["status"] in listOf("dialing", "connecting", "connected", "reconnecting")
            }
        val held = entries.values.filter { it.state["status"] == "held" }
        val ringing = entries.values.filter { it.state["status"] == "ringing" }
        val ending = entries.values.filter { it.state["status"] == "ending" }
        // A retained primary that is ending keeps the top spot over active calls.
        val endingPrimary = ending.firstOrNull { it.state["id"] == retainedPrimaryId }
        val primary =
            endingPrimary
                ?: active.maxByOrNull { it.entered }
                ?: held.maxByOrNull { it.entered }
                ?: ending.firstOrNull()
                ?: ringing.firstOrNull()
        // Active and held calls are listed as waiting only when an ending primary has displaced
        // them; otherwise they are left out.
        val ordered = ringing + ending + if (endingPrimary != null) active + held else emptyList()
        return Plan(
            primary = primary?.state,
            waiting = ordered.filterNot { it === primary }.map { it.state },
            heldCount = held.size,
        )
    }
}
