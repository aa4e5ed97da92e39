/*
 * Wraps a block in timing samples: one before it runs and, if the clock can be read again, one
 * after it with elapsed wall and thread CPU nanoseconds. The factory turns tracing on only for a
 * debuggable app whose manifest meta-data sets the trace flag, and it logs each sample. Every
 * sample of one call shares that call's view value, operation number and kind.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Debug
import android.os.SystemClock
import android.util.Log

internal class PhoneDirectoryBodyTrace(
    private val enabled: Boolean,
    private val view: () -> Int,
    private val clock: () -> DirectoryBodyClock,
    private val emit: (DirectoryBodySample) -> Unit,
) {
    private var operations = 0

    fun <T> observe(
        kind: DirectoryBodyKind,
        request: Map<String, Any?>? = null,
        body: () -> T,
    ): T {
        // After 64 traced calls, or when tracing is disabled, the block runs with no samples. The
        // limit counts calls, not samples.
        if (!enabled || operations >= 64) return body()
        val operation = operations + 1
        operations = operation
        // Only non-negative whole numbers a double can hold exactly are kept.
        val acceptedSequence = runCatching {
            (request?.get("acceptedSequence") as? Number)?.toDouble()
                ?.takeIf { it in 0.0..9.007199254740991E15 && it % 1.0 == 0.0 }?.toLong()
        }.getOrNull()
        val rows = runCatching { (request?.get("rows") as? List<*>)?.size }.getOrNull()
        // If view or clock throws, the block still runs untraced, but its operation number is
        // already taken, so the numbers in the log can skip.
        val start = runCatching { view() to clock() }.getOrNull() ?: return body()
        // The start sample has both flags false and zero durations. A failure sample sets only the
        // first flag, and a success sample sets both.
        send(DirectoryBodySample(start.first, operation, kind, false, false, start.second, 0, 0, acceptedSequence, rows))
        val result = try {
            body()
        } catch (error: Throwable) {
            // A throwing block still gets an end sample before the same error is rethrown. If the
            // clock fails at this point, no end sample is sent.
            runCatching { clock() }.getOrNull()?.let { finish ->
                send(
                    DirectoryBodySample(start.first, operation, kind, true, false, finish,
                        finish.monotonicNs - start.second.monotonicNs,
                        finish.threadCpuNs - start.second.threadCpuNs,
                        acceptedSequence, rows),
                )
            }
            throw error
        }
        // Durations are end readings minus start readings. For example, monotonic readings of
        // 5000000 and 7500000 give 2500000 ns.
        runCatching { clock() }.getOrNull()?.let { finish ->
            send(
                DirectoryBodySample(start.first, operation, kind, true, true, finish,
                    finish.monotonicNs - start.second.monotonicNs,
                    finish.threadCpuNs - start.second.threadCpuNs,
                    acceptedSequence, rows),
            )
        }
        return result
    }

    private fun send(sample: DirectoryBodySample) {
        // A failing emit is swallowed, so it cannot change the block's result or error.
        runCatching { emit(sample) }
    }

    companion object {
        fun android(context: Context, view: () -> Int): PhoneDirectoryBodyTrace {
            // Any failure while reading the flags leaves tracing disabled.
            val enabled = runCatching {
                val debuggable =
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                debuggable && context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getBoolean("app.phone.DIRECTORY_BODY_TRACE", false) == true
            }.getOrDefault(false)
            return PhoneDirectoryBodyTrace(
                enabled = enabled,
                view = view,
                clock = {
                    DirectoryBodyClock(
                        SystemClock.elapsedRealtimeNanos(),
                        Debug.threadCpuTimeNanos(),
                    )
                },
                emit = { sample -> Log.i("PhoneDirectoryQA", sample.line()) },
            )
        }
    }
}
