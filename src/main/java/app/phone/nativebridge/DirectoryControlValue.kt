/*
 * Immutable value object for directory-screen control state; as a data class it compares by value,
 * and filters and contactCount default to empty and zero.
 */
package app.phone.nativebridge

internal data class DirectoryControlValue(
    val displayReady: Boolean,
    val ready: Boolean,
    val importAvailable: Boolean,
    val emptyMessage: String,
    val consentText: String,
    val importing: Boolean,
    val duplicateCount: Int,
    val legacyNames: List<String>,
    val favoritesError: String?,
    val shared: Boolean,
    val filters: List<DirectoryFilterValue> = emptyList(),
    val contactCount: Int = 0,
)
