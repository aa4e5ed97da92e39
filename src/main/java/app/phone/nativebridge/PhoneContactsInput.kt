/*
 * Turns loosely typed bridge values into directory menu items and filter values, draws the
 * directory dropdown, and builds the search field hint. Both decoders skip malformed entries
 * instead of failing, and they keep only the first entry for each id. The menu shows whatever
 * items it is given and reports the tapped one through onSelect.
 */
package app.phone.nativebridge

import androidx.annotation.DrawableRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale

/**
 * These two filters always lead the list that decodeDirectoryFilters returns, whatever the input
 * holds.
 */
internal val defaultDirectoryFilters: List<DirectoryFilterValue> =
  listOf(
    DirectoryFilterValue("all", "All"),
    DirectoryFilterValue("favorites", "Favorites"),
  )

/**
 * Any id other than the two known ones maps to 0, and the dropdown treats 0 as having no icon.
 */
@DrawableRes
internal fun menuIcon(id: String): Int =
  when (id) {
    "import" -> R.drawable.ms_download
    "duplicates" -> R.drawable.ms_merge
    else -> 0
  }

/**
 * Input that is not a list decodes to an empty list. An entry is dropped if it is not a map, if
 * its id is not "import" or "duplicates", or if its title is blank after trimming. Duplicate ids
 * keep the first entry, so two "import" entries yield one item.
 */
internal fun decodeDirectoryMenu(value: Any?): List<DirectoryMenuItem> =
  (value as? List<*> ?: emptyList<Any>())
    .mapNotNull { raw ->
      val item = raw as? Map<String, Any?> ?: return@mapNotNull null
      val id = (item["id"] as? String).takeIf { it == "import" || it == "duplicates" } ?: return@mapNotNull null
      val title = (item["title"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null

      // Enabled unless the value is exactly false, so a missing key or a null value counts as
      // enabled.
      DirectoryMenuItem(id, title, item["enabled"] != false)
    }
    .distinctBy { it.id }

@Composable
internal fun DirectoryDropdownMenu(
  expanded: Boolean,
  items: List<DirectoryMenuItem>,
  colors: ColorScheme,
  onDismiss: () -> Unit,
  onSelect: (DirectoryMenuItem) -> Unit,
) {
  // With an empty item list the menu stays closed even when expanded is true.
  DropdownMenu(
    expanded = expanded && items.isNotEmpty(),
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(16.dp),
    containerColor = colors.surfaceContainerHigh,
  ) {
    items.forEach { item ->
      DropdownMenuItem(
        text = { Text(item.title) },
        onClick = { onSelect(item) },
        leadingIcon =
          item.icon.takeIf { it != 0 }?.let { drawable ->
            {
              Icon(
                painter = painterResource(drawable),
                contentDescription = null,
                tint = colors.onSurfaceVariant,
              )
            }
          },
        enabled = item.enabled,
      )
    }
  }
}

internal fun decodeDirectoryFilters(value: Any?): List<DirectoryFilterValue> {
  val decoded =
    (value as? List<*> ?: emptyList<Any>())
      .mapNotNull { raw ->
        val item = raw as? Map<String, Any?> ?: return@mapNotNull null
        val id = item["id"] as? String ?: return@mapNotNull null
        val label = (item["label"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null

        // Ids that fail DirectoryFilter.valid are dropped, along with entries that are not maps or
        // have a blank label.
        if (!DirectoryFilter.valid(id)) {
          return@mapNotNull null
        }

        DirectoryFilterValue(id, label)
      }
      .distinctBy { it.id }

  // Incoming "all" and "favorites" entries are removed so the defaults keep their labels. For
  // example, input [favorites "Starred", work "Work"] gives All, Favorites, Work.
  return defaultDirectoryFilters + decoded.filter { it.id != "all" && it.id != "favorites" }
}

internal fun directorySearchHint(
  count: Int,
  fontScale: Float,
): String {
  // At a font scale of 1.4 or more the short hint is used, whatever the count.
  if (fontScale >= 1.4f) {
    return "Search"
  }

  // A zero or negative count gets the hint with no number.
  if (count <= 0) {
    return "Search contacts"
  }

  if (count == 1) {
    return "Search 1 contact"
  }

  // Uses the default locale's digit grouping, so 1234 becomes "Search 1,234 contacts" in an
  // English locale.
  val formatter = NumberFormat.getIntegerInstance(Locale.getDefault())
  return "Search ${formatter.format(count)} contacts"
}
