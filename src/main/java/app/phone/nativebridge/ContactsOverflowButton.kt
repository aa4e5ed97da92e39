/*
 * Embeds a Compose overflow menu in an ordinary Android view. The host writes observable
 * properties, and Content redraws from them. The open/closed flag stays inside the composition,
 * and a pick closes the menu before only the item id goes back to the host.
 */
package app.phone.nativebridge

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.painterResource

/**
 * Three-dot overflow button that opens a themed [DirectoryDropdownMenu].
 *
 * The host screen pushes [items] + [scheme]; [onSelect] fires the picked menu-item id.
 * Nothing is drawn until [scheme] is set.
 */
class ContactsOverflowButton(context: Context) : AbstractComposeView(context) {

    /**
     * Backed by Compose state, so assigning a new list or scheme from outside recomposes the view.
     */
    var items: List<DirectoryMenuItem> by mutableStateOf(emptyList())
    var scheme: ColorScheme? by mutableStateOf(null)
    /**
     * Plain field read when an item is picked, so replacing it needs no recomposition.
     */
    var onSelect: (String) -> Unit = {}

    @Composable
    override fun Content() {
        val sch = scheme ?: return
        MaterialTheme(colorScheme = sch) {
            // Remembered only while a scheme is present; if scheme becomes null and returns, the
            // menu restarts closed.
            var menuOpen by remember { mutableStateOf(false) }
            // Box scopes the dropdown to the button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        painter = painterResource(R.drawable.ms_more_vert),
                        contentDescription = "More options",
                        tint = sch.onSurfaceVariant,
                    )
                }
                DirectoryDropdownMenu(
                    expanded = menuOpen,
                    items = items,
                    colors = sch,
                    onDismiss = { menuOpen = false },
                    onSelect = { item ->
                        menuOpen = false
                        onSelect(item.id)
                    },
                )
            }
        }
    }
}
