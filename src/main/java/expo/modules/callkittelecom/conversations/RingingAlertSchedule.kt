/*
 * Spaces ringing alert posts. After a request, the delay stays at a fixed interval until a post
 * with the latest sequence arrives. After that post, the delay is whatever remains of 1.1 s.
 */
package expo.modules.callkittelecom.conversations

internal class RingingAlertSchedule {
    private var awaitingPost = false
    private var lastPostNanos: Long? = null
    private var latestSequence = 0L

    fun requested(sequence: Long) {
        latestSequence = sequence
        awaitingPost = true
    }

    fun delayMillis(nowNanos: Long): Long {
        if (awaitingPost) return RINGING_ALERT_INTERVAL_MILLIS
        val lastPost = lastPostNanos ?: return 0L
        // Example: a post 300 ms ago leaves 800,000,000 ns, which is returned as 800 ms.
        val remaining = lastPost + 1_100_000_000L - nowNanos
        // Round up to whole milliseconds
        return (remaining.coerceAtLeast(0L) + 999_999L) / 1_000_000L
    }

    fun posted(sequence: Long, nowNanos: Long) {
        // A post from an older request is ignored, so the alert keeps waiting for the newest one.
        if (sequence != latestSequence) return
        lastPostNanos = nowNanos
        awaitingPost = false
    }
}
