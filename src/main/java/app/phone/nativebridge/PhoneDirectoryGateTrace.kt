/*
 * Turns a caller-read map of gate flags and counts into one log line for each change, and every
 * expected field is checked before anything is kept. The factory uses the same meta-data key as
 * the body trace to enable itself, reads elapsedRealtime in milliseconds and logs each line.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log

/**
 * Emits a bounded timeline of directory gate samples only when enabled.
 * Samples carry boolean flags and counts; a sample equal to the previous one
 * is skipped, and the clock is read only after that check.
 */
class PhoneDirectoryGateTrace(
    private val enabled: Boolean,
    private val clock: () -> Long,
    private val emit: (String) -> Unit,
) {
    /**
     * Holds the last emitted sample, which is compared whole against the next one. A sample
     * dropped by the negative-clock check is not stored here.
     */
    private var previous: Map<String, Any>? = null
    private var samples = 0

    fun record(read: () -> Map<String, Any?>) {
        if (!enabled || samples >= MAX_SAMPLES) return
        // Exceptions from read or emit are caught. If emit throws, the sample still counts and
        // becomes previous.
        runCatching {
            val values = read()
            val sample = buildMap<String, Any> {
                // These returns leave record itself, so one missing or wrongly typed field drops
                // the whole sample without touching previous or the counter.
                flags.forEach { name -> put(name, values[name] as? Boolean ?: return) }
                // Int counts are widened to Long, so equal values arriving as either type compare
                // equal against previous.
                counts.forEach { name ->
                    put(name, when (val value = values[name]) {
                        is Int -> value.toLong()
                        is Long -> value
                        else -> return
                    }.takeIf {
                        // Nullable counts use -1 for absent; all stay within exact double range.
                        it >= (if (name in nullableCounts) -1 else 0) &&
                            it <= 9007199254740991L
                    } ?: return)
                }
            }
            if (sample == previous) return
            val monotonicMs = clock()
            if (monotonicMs < 0) return
            previous = sample
            val sequence = ++samples
            // Fields keep their list order, flags first and then counts, because buildMap
            // preserves insertion order. Values print as bare true, false or numbers, for example
            // "attached":true,"rowCount":12.
            val fields = sample.entries.joinToString(",") { (name, value) ->
                "\"$name\":$value"
            }
            // The sample number starts at 1 and rises only for lines that are actually emitted.
            emit("PHONE_NATIVE_DIRECTORY_GATE_TRACE {\"schema\":$SCHEMA,\"kind\":\"native-directory-gate\",\"sample\":$sequence,\"monotonicMs\":$monotonicMs,$fields}")
        }
    }

    companion object {
        private const val SCHEMA = 2
        private const val MAX_SAMPLES = 64

        private val flags = listOf(
            "attached", "viewAttachedToWindow", "snapshotDirty", "controlsDirty",
            "committed", "laidOut", "inputReady", "contentReady", "actionReady",
            "transportRetired", "transportSelected", "transportSupported", "admitted",
            "searchEnabled", "favoritesEnabled", "contentHidden",
        )

        /**
         * These counts accept -1 so that a caller can mark a value as absent. All other counts
         * must be zero or more.
         */
        private val nullableCounts = listOf("nativeTag", "acceptedSequence", "controlsSequence")

        private val counts = listOf(
            "rowCount", "activationOrdinal",
            "lifetimeGeneration", "workGeneration", "queryGeneration",
            "contactSubmissions", "contactCommits", "staleDrops",
        ) + nullableCounts

        fun android(context: Context): PhoneDirectoryGateTrace {
            val enabled = runCatching {
                val debuggable =
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                debuggable && context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getBoolean("app.phone.DIRECTORY_BODY_TRACE", false) == true
            }.getOrDefault(false)
            return PhoneDirectoryGateTrace(
                enabled = enabled,
                clock = { SystemClock.elapsedRealtime() },
                emit = { line -> Log.i("PhoneDirectoryGateQA", line) },
            )
        }
    }
}
