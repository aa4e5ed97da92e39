/*
 * Records one upload or release body event and renders it as one line of space-separated key=value
 * pairs.
 */
package app.phone.nativebridge

internal data class DirectoryBodySample(
    val view: Int,
    val operation: Int,
    val kind: DirectoryBodyKind,
    val completed: Boolean,
    val accepted: Boolean,
    val clock: DirectoryBodyClock,
    val elapsedNs: Long,
    val cpuElapsedNs: Long,
    val requestedSequence: Long? = null,
    val requestedRowCount: Int? = null,
) {
    fun line(): String = buildString {
        // Every line starts with schema=2, and the other fields follow in a fixed order.
        append("schema=2")
        append(" view=").append(view)
        append(" operation=").append(operation)
        append(" kind=").append(kind.field)
        // The completed flag sets the phase: true writes completed and false writes entered.
        append(" phase=").append(if (completed) "completed" else "entered")
        append(" accepted=").append(accepted)
        append(" monotonicNs=").append(clock.monotonicNs)
        append(" threadCpuNs=").append(clock.threadCpuNs)
        append(" elapsedNs=").append(elapsedNs)
        append(" cpuElapsedNs=").append(cpuElapsedNs)
        // A missing requested value prints as -1, so every line has the same twelve keys, for
        // example requestedRowCount=-1.
        append(" requestedSequence=").append(requestedSequence ?: -1L)
        append(" requestedRowCount=").append(requestedRowCount ?: -1)
    }
}
