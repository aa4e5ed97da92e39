/*
 * Provides the label and icon composables for a new-contact button.
 */
package app.phone.nativebridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.clearAndSetSemantics

internal object NewContactButtonContent {
  val newContactLabel: @Composable () -> Unit = @Composable {
    // Semantics are cleared so this text is not exposed to accessibility services.
    androidx.compose.material3.Text("New contact", androidx.compose.ui.Modifier.clearAndSetSemantics {})
  }

  val newContactIcon: @Composable () -> Unit = @Composable {
    androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(R.drawable.ms_person_add), null)
  }
}
