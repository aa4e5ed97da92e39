/*
 * Suspends for an incoming call's ring time, using an injectable clock and wait function.
 */
package expo.modules.callkittelecom.conversations

import java.time.Clock
import kotlinx.coroutines.delay

internal class IncomingRingDeadline(
    private val clock: Clock = Clock.systemUTC(),
    private val waitMillis: suspend (Long) -> Unit = { delay(it) },
) {
    suspend fun await(expiresAtMillis: Long?, fallbackMillis: Long) {
        val waitFor = expiresAtMillis?.let { expiresAt ->
            val now = clock.millis()
            if (expiresAt <= now) {
                0L
            } else {
                // For example, expiresAt 10,000, now 4,000 and fallback 5,000 waits 5,000, the
                // shorter span; past deadlines wait 0 and null deadlines wait the fallback.
                minOf(fallbackMillis, (expiresAt - now).takeIf { it >= 0L } ?: fallbackMillis)
            }
        } ?: fallbackMillis
        waitMillis(waitFor)
    }
}
