/*
 * Renders the ringing call in Compose, with a colour scheme from the wallpaper when one is given
 * and the system dark or light default otherwise. Everything shown comes from PhoneRinging, and
 * each button only invokes a callback from PhoneRingingActions. Whether ringing.request is null
 * switches the whole layout between an ordinary incoming call and an assistant request. Both
 * layouts use displayStyle for the caller's name.
 */
package app.phone.nativebridge

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The large type of the ringing screen, at the given size. */
@Composable
internal fun displayStyle(fontSize: TextUnit, lineHeight: TextUnit): TextStyle =
  MaterialTheme.typography.displaySmall.copy(fontSize = fontSize, lineHeight = lineHeight, fontWeight = FontWeight.Medium)

/**
 * The full-screen ringing call: who calls and on which line, what the assistant knows, and the
 * answer and decline buttons. When the assistant asks the owner to join, the screen offers join,
 * listen, the quick replies and "not now" instead of answer and "send to assistant".
 */
@Composable
fun PhoneIncomingCallScreen(ringing: PhoneRinging, actions: PhoneRingingActions) {
  val context = LocalContext.current
  // A null from rememberWallpaperColorScheme falls back to the plain Material scheme for the
  // current dark or light setting.
  val scheme = rememberWallpaperColorScheme() ?: if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
  val request = ringing.request
  MaterialTheme(colorScheme = scheme) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
      Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Spacer(Modifier.height(32.dp))
        // The line label wins over the line kind; when both are null, no line text appears.
        listOfNotNull(ringing.lineLabel, ringing.lineKind).firstOrNull()?.let {
          Text(it, style = MaterialTheme.typography.labelLarge)
        }
        // The account badge reaches the avatar only when both initial and tone are present; if
        // either is missing it gets null.
        val account = ringing.accountInitial?.let { initial -> ringing.accountTone?.let { initial to it } }
        Image(
          PhoneCallAvatarIcon.bitmap(context, ringing.name, ringing.tone, account).asImageBitmap(),
          null,
          Modifier.size(96.dp),
        )
        // A favourite caller's name gets a trailing star, for example "Sam ★".
        Text(ringing.name + if (ringing.favourite) " \u2605" else "", style = displayStyle(36.sp, 44.sp), textAlign = TextAlign.Center)
        ringing.subtitle?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        ringing.context?.let { Text(it, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }
        if (request != null) {
          // Under this heading the request's summary is shown, or its detail when there is no
          // summary.
          Text("${ringing.callerLabel} needs you", style = MaterialTheme.typography.titleMedium)
          (request.summary ?: request.detail)?.let { Text(it, textAlign = TextAlign.Center) }
          // The callback receives the reply's position in request.replies, not its text.
          request.replies.forEachIndexed { index, reply ->
            OutlinedButton({ actions.reply(index) }, Modifier.fillMaxWidth()) { Text(reply) }
          }
          // A null transcript count counts as zero, so the Transcript button needs at least one
          // entry.
          if ((request.transcriptCount ?: 0) > 0) TextButton(actions.transcript) { Text("Transcript") }
        }
        // The weighted spacer takes all free height, pushing the action rows to the bottom of the
        // screen.
        Spacer(Modifier.weight(1f))
        // With a request, Not now and Listen take the place of the send-to-assistant button.
        if (request != null) {
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(actions.notNow) { Text("Not now") }
            FilledTonalButton(actions.listen) { Text("Listen") }
          }
        } else {
          FilledTonalButton(actions.sendToAssistant, content = IncomingCallButtonContent.sendToAssistantContent)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
          Button(
            actions.decline,
            // The icon alone says nothing to a screen reader.
            Modifier.semantics { contentDescription = "Decline" },
            colors = ButtonDefaults.buttonColors(colorResource(R.color.phone_call_end)),
            content = IncomingCallButtonContent.declineContent,
          )
          // The accept-coloured button joins when there is a request and answers otherwise, with
          // matching content.
          Button(
            if (request != null) actions.join else actions.answer,
            colors = ButtonDefaults.buttonColors(colorResource(R.color.phone_call_accept)),
            content = if (request != null) IncomingCallButtonContent.joinContent
            else IncomingCallButtonContent.answerContent,
          )
        }
      }
    }
  }
}
