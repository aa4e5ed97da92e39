/*
 * Rate-limits and deduplicates notification refreshes for each id. request marks a value as
 * pending unless it matches the last posted value. delay reports how long remains of the minimum
 * interval since the last post. posted records the shown value and its time, and drops the pending
 * one. The map has no locking. cancelNotificationRefreshJobs empties a job map before it cancels
 * the jobs it held.
 */
package expo.modules.callkittelecom.conversations

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.Job

internal class NotificationRefreshSchedule<T : Any>(
    private val sameDisplay: (T, T) -> Boolean,
    minimumInterval: Duration = 1100.milliseconds,
) {
    private val slots = mutableMapOf<Int, Slot<T>>()
    private val minimumNanos = minimumInterval.inWholeNanoseconds

    init {
        require(minimumInterval.isFinite() && minimumInterval > Duration.ZERO)
    }

    fun request(id: Int, value: T): Boolean {
        val slot = slots.getOrPut(id) { Slot(null, null, null) }
        val posted = slot.posted
        slot.pending = if (posted != null && sameDisplay(posted, value)) null else value
        return slot.pending != null
    }

    fun pending(id: Int): T? = slots[id]?.pending

    fun delay(id: Int, nowNanos: Long): Duration {
        val postedAt = slots[id]?.postedAtNanos ?: return Duration.ZERO
        // Example: with an 1100 ms interval and a post 400 ms ago, this gives 700 ms; an id that
        // was never posted gives zero.
        return (minimumNanos - (nowNanos - postedAt)).coerceAtLeast(0L).nanoseconds
    }

    fun posted(id: Int, value: T, nowNanos: Long) {
        slots[id] = Slot(posted = value, postedAtNanos = nowNanos, pending = null)
    }

    fun remove(id: Int) {
        slots.remove(id)
    }

    fun clear() {
        slots.clear()
    }

    private data class Slot<T>(
        val posted: T?,
        val postedAtNanos: Long?,
        var pending: T?,
    )
}

internal fun cancelNotificationRefreshJobs(jobs: MutableMap<Int, Job>) {
    val pending = jobs.values.toList()
    jobs.clear()
    pending.forEach { it.cancel() }
}
