/*
 * Supplies composable contents for the incoming-call buttons, each run inside a RowScope. Each
 * content is an icon, and most also have a spacer and a single text label. The icons pass a null
 * content description, so the icon itself has no spoken label.
 */
package app.phone.nativebridge

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object IncomingCallButtonContent {
  /**
   * The label uses titleMedium with the font size and line height overridden to 16 and 24 sp.
   */
  val sendToAssistantContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(R.drawable.ms_graphic_eq), null, androidx.compose.ui.Modifier.size(22.dp))
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
    androidx.compose.material3.Text("Send to assistant", style = androidx.compose.material3.MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, lineHeight = 24.sp))
  }

  /**
   * Decline shows only an icon, 30 dp across, with no text beside it.
   */
  val declineContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(R.drawable.ms_call_end), null, androidx.compose.ui.Modifier.size(30.dp))
  }

  val answerContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(R.drawable.ms_call), null, androidx.compose.ui.Modifier.size(28.dp))
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(12.dp))
    // maxLines = 1 keeps the label on one line inside the row. Its style comes from displayStyle
    // with 24 and 32 sp.
    androidx.compose.material3.Text("Answer", style = displayStyle(24.sp, 32.sp), maxLines = 1)
  }

  /**
   * Same layout as answerContent; only the label text differs.
   */
  val joinContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(R.drawable.ms_call), null, androidx.compose.ui.Modifier.size(28.dp))
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(12.dp))
    androidx.compose.material3.Text("Join", style = displayStyle(24.sp, 32.sp), maxLines = 1)
  }
}
