/*
 * Tallies bridge activity under a fixed set of names created once in init; add increments one of
 * them atomically and snapshot copies every current value into a new map.
 */
package app.phone.nativebridge

import java.util.concurrent.atomic.AtomicLong

/**
 * Fixed set of named, thread-safe counters; [snapshot] returns their current values.
 */
internal class DirectoryCounters {
    private val values = mutableMapOf<String, AtomicLong>()
    init { listOf("snapshotSetters", "controlsSetters", "snapshotDecodes", "controlsDecodes", "decodedRows", "rowUtf8Bytes", "sortJobs", "filterJobs", "contactSubmissions", "contactCommits", "contactBinds", "managementUpdates", "staleDrops", "rowUploads", "rowUploadCalls", "rowTokenSetters").forEach { values[it] = AtomicLong() } }
    /**
     * An unknown name makes requireNotNull throw instead of creating a new counter.
     */
    fun add(name: String, count: Long = 1) { requireNotNull(values[name]).addAndGet(count) }
    /**
     * Counters are read one by one, so the map is not a single consistent cut.
     */
    fun snapshot(): Map<String, Any> = values.mapValues { it.value.get() }
}
