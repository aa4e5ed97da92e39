/*
 * Gates capture recording on a generation number that only moves forward. authorize opens a
 * generation with a timestamp, and enableRecording switches recording on only for that current
 * authorized generation. revoke and close switch it off and invoke both callbacks while holding
 * the lock. allows and unauthorizedRead read the atomic reference without the lock, so readers see
 * whichever Generation was last installed. Once closed, authorize and enableRecording always
 * return false.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Authorizations only move forward: a generation at or below the current one
// is rejected, and recording is only enabled for the current authorized one.

internal class NativeCaptureAuthorization(
    private val recordingEnabled: (Boolean) -> Unit,
    private val publishRecordingState: () -> Unit,
) {
    /**
     * Apart from its flag, a Generation is never modified. Installing a new one therefore also
     * resets the once-per-generation violation report.
     */
    private class Generation(
        val id: Long,
        val authorizedAtNanos: Long?,
    ) {
        val violationReported = AtomicBoolean()
    }

    private val lock = Any()
    private var closed = false
    /**
     * The starting generation is 0 and unauthorized, so the first successful authorize needs a
     * generation of at least 1.
     */
    private val current = AtomicReference(Generation(0, null))

    fun authorize(
        generation: Long,
        atNanos: Long,
    ): Boolean =
        synchronized(lock) {
            // Example: with current id 3, authorize(3) returns false and authorize(4) returns
            // true.
            if (closed || generation <= current.get().id) return false
            current.set(Generation(generation, atNanos))
            true
        }

    fun enableRecording(generation: Long): Boolean =
        synchronized(lock) {
            if (closed || current.get().id != generation || current.get().authorizedAtNanos == null) return false
            recordingEnabled(true)
            publishRecordingState()
            true
        }

    fun revoke(generation: Long) {
        synchronized(lock) {
            // An older or equal generation leaves current untouched but still disables recording.
            // A newer one is installed unauthorized, which makes a later authorize with that same
            // number fail.
            if (generation > current.get().id) current.set(Generation(generation, null))
            recordingEnabled(false)
            publishRecordingState()
        }
    }

    fun enforceRecordingState() {
        // This recomputes the flag from state and reapplies it, without publishing.
        synchronized(lock) { recordingEnabled(!closed && current.get().authorizedAtNanos != null) }
    }

    fun allows(
        generation: Long,
        observedAtNanos: Long,
    ): Boolean =
        current.get().let { it.id == generation && it.authorizedAtNanos?.let { at -> observedAtNanos >= at } == true }

    // Returns the current generation once per generation when a read is not authorized.
    fun unauthorizedRead(
        generation: Long?,
        observedAtNanos: Long,
    ): Long? {
        val state = current.get()
        if (generation != null && state.id == generation) {
            state.authorizedAtNanos?.let { if (observedAtNanos >= it) return null }
        }
        // The compare-and-set hands the generation id to the first unauthorized caller only. A
        // null generation always counts as unauthorized.
        return if (state.violationReported.compareAndSet(false, true)) state.id else null
    }

    fun close(generation: Long) {
        synchronized(lock) {
            // Nothing resets closed, so a closed instance stays closed.
            closed = true
            current.set(Generation(generation, null))
            recordingEnabled(false)
            publishRecordingState()
        }
    }
}
