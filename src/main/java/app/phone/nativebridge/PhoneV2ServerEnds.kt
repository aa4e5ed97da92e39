/*
 * Turns server replies about a phone call's status into connection and end events. `poll` makes
 * one request and drops the reply unless its callId and numeric generation match the caller's and
 * `stillCurrent()` still holds. It then reports either a connection or an `End` mapped from the
 * status. `Watch` paces repeated reads: the delay doubles after each failure, resets after each
 * success, and a few failure statuses stop it for good.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

internal object PhoneV2ServerEnds {
    /**
     * Both `poll` and `Watch.read` do nothing outside these phases.
     */
    val activePhases = setOf("dialing", "connecting", "connected", "reconnecting", "held")

    suspend fun poll(
        phase: String,
        callId: String,
        generation: Long,
        request: suspend () -> JsonObject,
        stillCurrent: () -> Boolean,
        report: suspend (End) -> Unit,
        reportConnected: suspend () -> Unit = {},
        reportFailure: (String) -> Unit = {},
    ) {
        // Reads a field only when it is a JSON string.
        fun JsonObject.text(name: String): String? = get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString

        if (phase !in activePhases) return
        val response = try {
            request()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other request failure
            // ends this poll silently.
            throw cancelled
        } catch (error: Exception) {
            return
        }
        // The generation must be a JSON number; a string such as "7" becomes null and the reply is
        // ignored.
        val returnedGeneration = response.get("generation")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asString
            ?.toLongOrNull()
        // Drops replies for another call or an older generation, and replies that arrive after the
        // caller has moved on.
        if (response.text("callId") != callId || returnedGeneration != generation || !stillCurrent()) return
        if (response.text("status") == "in-progress") {
            reportConnected()
            return
        }
        // A missing or unrecognized status leaves the call untouched.
        val end = when (response.text("status") ?: return) {
            "completed", "canceled" -> End.REMOTE
            "no-answer", "busy" -> End.UNANSWERED
            "failed" -> End.FAILED
            else -> return
        }
        // Failure text is reported before the end itself, and blank text is skipped.
        if (end == End.FAILED) response.text("error")?.ifBlank { null }?.let { reportFailure(it) }
        report(end)
    }

    class Watch {
        /** The latest moment the call may still be answered, once known. */
        var expiry: PhoneV2ServerEndSource? = null
        private var stopped = false
        private var retryMillis = 250L

        // Returns the delay in milliseconds before the next read.
        suspend fun read(
            phase: String,
            request: suspend () -> JsonObject,
            consume: suspend (JsonObject) -> Unit,
        ): Long {
            if (stopped || phase !in activePhases) return 250L
            val response = try {
                request()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // These statuses stop every later read of this Watch, and `stopped` is never
                // reset.
                if (error is PhoneNativeControlFailure && error.status in setOf(401, 403, 404, 409)) {
                    stopped = true
                }
                // Returns the current delay, then doubles it up to 4000: 250, 500, 1000, 2000,
                // 4000, 4000.
                return retryMillis.also { retryMillis = minOf(4_000L, retryMillis * 2) }
            }
            // A success resets the backoff and asks for the next read at once.
            retryMillis = 250L
            consume(response)
            return 0L
        }
    }

    enum class End(val reason: String) { REMOTE("remoteEnded"), UNANSWERED("unanswered"), FAILED("failed") }
}
