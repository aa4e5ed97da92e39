/*
 * Immutable directory contact holding display and search text, favorite and follow-up flags,
 * optional line styling, a badge and group ids.
 */
package app.phone.nativebridge

internal data class DirectoryContactValue(
    val id: String,
    val name: String,
    val detail: String,
    val searchText: String,
    val favorite: Boolean,
    val lineIcon: String? = null,
    val lineTone: String? = null,
    val badge: String? = null,
    val groupIds: List<String> = emptyList(),
    val hasFollowUp: Boolean = false,
    val lineLabel: String? = null,
)
