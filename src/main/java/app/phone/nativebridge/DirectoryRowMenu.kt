/*
 * Hosts a Compose dropdown inside a classic Android view, so view code can drive it by setting
 * plain properties. Writes to items, open and scheme are Compose state and cause Content to
 * recompose, while onSelect is a plain field read only when a choice is made. Until scheme is
 * non-null, Content renders nothing at all.
 */
package app.phone.nativebridge

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.unit.dp

/**
 * A tiny Compose stage hosting the shared dropdown menu for a directory row.
 * Nothing is drawn until a [scheme] is set.
 */
internal class DirectoryRowMenu(context: Context) : AbstractComposeView(context) {
    var items by mutableStateOf<List<DirectoryMenuItem>>(emptyList())
    var open by mutableStateOf(false)
    var onSelect: (String) -> Unit = {}
    var scheme by mutableStateOf<ColorScheme?>(null)

    @Composable
    override fun Content() {
        val colors = scheme ?: return
        MaterialTheme(colorScheme = colors) {
            Box(modifier = Modifier.size(1.dp), contentAlignment = Alignment.TopStart) {
                // Both dismissal and selection set open back to false, so the menu is closed
                // before the caller's onSelect gets the chosen item's id.
                DirectoryDropdownMenu(
                    expanded = open,
                    items = items,
                    colors = colors,
                    onDismiss = { open = false },
                    onSelect = {
                        open = false
                        onSelect(it.id)
                    },
                )
            }
        }
    }
}
