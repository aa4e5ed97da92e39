/*
 * Hosts a Material 3 extended floating action button inside an ordinary Android view by extending
 * AbstractComposeView. The expanded, shown and scheme properties are Compose state, so setting
 * them from outside recomposes the button, while onCreate is a plain field called on each click.
 */
package app.phone.nativebridge

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Extended "create contact" floating action button, hosted as a Compose view.
 * Nothing is drawn until [scheme] is set.
 */
class ContactsCreateButton(context: Context) : AbstractComposeView(context) {
    /** Whether the button shows its label next to the icon. */
    var expanded by mutableStateOf(true)

    /** Whether the button is visible; changes are animated. */
    var shown by mutableStateOf(false)

    /**
     * Held as state, so assigning a scheme after the view is attached recomposes it and the button
     * appears.
     */
    var scheme: ColorScheme? by mutableStateOf(null)
    /**
     * A plain field: replacing it triggers no recomposition, but the click lambda reads it at
     * click time, so the newest callback runs.
     */
    var onCreate: () -> Unit = {}

    @Composable
    override fun Content() {
        // Copying into a local gives a non-null value for the rest of the method.
        val colorScheme = scheme ?: return
        MaterialTheme(colorScheme = colorScheme) {
            // Toggling shown plays a scale from 60% combined with a fade, reversed on exit.
            AnimatedVisibility(
                visible = shown,
                enter = scaleIn(initialScale = 0.6f) + fadeIn(),
                exit = scaleOut(targetScale = 0.6f) + fadeOut(),
            ) {
                // With expanded false only the icon remains; colours come from the scheme's
                // primary container pair.
                ExtendedFloatingActionButton(
                    text = { Text(text = "Add") },
                    icon = NewContactButtonContent.newContactIcon,
                    onClick = { onCreate() },
                    modifier = Modifier
                        .padding(16.dp)
                        .semantics { contentDescription = "New contact" },
                    expanded = expanded,
                    containerColor = colorScheme.primaryContainer,
                    contentColor = colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}
