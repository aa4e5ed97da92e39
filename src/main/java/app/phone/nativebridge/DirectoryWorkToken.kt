/*
 * Pairs a context with three generation counters, and data-class equality compares all four
 * fields.
 */
package app.phone.nativebridge

internal data class DirectoryWorkToken(
    val context: DirectoryContext,
    val queryGeneration: Long,
    val workGeneration: Long,
    val lifetimeGeneration: Long,
)
