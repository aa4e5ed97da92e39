/*
 * One section title with the contact rows listed under it.
 */
package app.phone.nativebridge

internal data class DirectorySectionValue(
    val title: String,
    val rows: List<DirectoryContactValue>,
)
