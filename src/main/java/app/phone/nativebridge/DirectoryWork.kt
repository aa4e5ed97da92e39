/*
 * Bundles one unit of directory work: its token, the contact rows, an optional ordered list, the
 * query and the favorites flag.
 */
package app.phone.nativebridge

internal data class DirectoryWork(
    val token: DirectoryWorkToken,
    val rows: List<DirectoryContactValue>,
    val ordered: List<DirectoryContactValue>?,
    val query: String,
    val favoritesOnly: Boolean,
    val filter: String = DirectoryFilter.of(favoritesOnly),
)
