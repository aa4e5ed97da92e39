/*
 * Writes one-line ringing trace receipts to the Android log. Each receipt is a prefixed JSON
 * object holding the stage, a SHA-256 hex digest of the call key, elapsed-realtime nanoseconds and
 * the process id. beginCancellation replaces the single stored Cancellation and marks teardown at
 * once. forCancellation returns that Cancellation only for a matching key, and its mark logs each
 * stage at most once. The plain mark logs on every call, with no de-duplication.
 */
package app.phone.nativebridge

import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.security.MessageDigest

/**
 * Correlatable ringing trace receipts. The call handle is reduced to SHA-256 before
 * logging. A cancellation emits each stage's receipt at most once, so later events show
 * which ringing instance actually reached Android's lifecycle.
 */
internal object PhoneRingingTrace {
    enum class Stage(val wire: String) {
        STOPPED_RESPONSE_RECEIVED("stopped_response_received"),
        DISMISSAL_ACCEPTED("dismissal_accepted"),
        TEARDOWN_REQUESTED("teardown_requested"),
        ACTIVITY_FINISH_REQUESTED("activity_finish_requested"),
        ACTIVITY_DESTROY_ENTERED("activity_destroy_entered"),
        ACTIVITY_DESTROY_COMPLETED("activity_destroy_completed"),
    }

    /**
     * Holds only the latest cancellation. A new beginCancellation replaces it, and a null key
     * clears it.
     */
    private var cancellation: Cancellation? = null

    internal class Cancellation(private val key: String) {
        private val emitted = mutableSetOf<Stage>()

        fun matches(candidate: String?): Boolean = key == candidate

        /**
         * Set.add returns false for a stage already emitted, so a repeat yields null and nothing
         * is logged.
         */
        fun receipt(stage: Stage, elapsedNanos: Long, processId: Int): String? =
            emitted.add(stage).takeIf { it }?.let { line(stage, key, elapsedNanos, processId) }

        fun mark(stage: Stage) {
            // Any failure while building or logging the receipt is caught here, so it does not
            // reach the caller.
            runCatching {
                receipt(stage, SystemClock.elapsedRealtimeNanos(), Process.myPid())
                    ?.let { Log.i(TRACE_TAG, it) }
            }
        }
    }

    fun beginCancellation(key: String?) {
        cancellation = key?.let(::Cancellation)
        cancellation?.mark(Stage.TEARDOWN_REQUESTED)
    }

    /**
     * Returns null when no cancellation is stored or its key differs, including when a null key is
     * checked against a stored non-null key.
     */
    fun forCancellation(key: String?): Cancellation? =
        cancellation?.takeIf { it.matches(key) }

    fun mark(stage: Stage, key: String?) {
        if (key == null) return
        val elapsed = SystemClock.elapsedRealtimeNanos()
        runCatching { Log.i(TRACE_TAG, line(stage, key, elapsed, Process.myPid())) }
    }

    fun line(stage: Stage, key: String, elapsedNanos: Long, processId: Int): String {
        // Hashes the key's bytes in the platform default charset. Each byte becomes two lowercase
        // hex digits, giving 64 characters.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$TRACE_PREFIX{\"schema\":1,\"clockKind\":\"android-elapsed-realtime\"," +
            "\"stage\":\"${stage.wire}\",\"callKeyHash\":\"$hash\"," +
            "\"elapsedRealtimeNanos\":\"$elapsedNanos\",\"pid\":$processId}"
    }

    private const val TRACE_PREFIX = "PHONE_RING_TRACE "
    private const val TRACE_TAG = "PhoneRingTrace"
}
