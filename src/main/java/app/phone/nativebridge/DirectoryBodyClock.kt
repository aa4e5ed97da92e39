/*
 * Pairs a monotonic timestamp with a thread CPU time, both in nanoseconds.
 */
package app.phone.nativebridge

internal data class DirectoryBodyClock(
    val monotonicNs: Long,
    val threadCpuNs: Long,
)
