/*
 * Holds four suspend handlers, one each for a call's answer, disconnect, activate and deactivate
 * events.
 */
package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause

internal data class CoreCallCallbacks(
  val answer: suspend (Int) -> Unit,
  val disconnect: suspend (DisconnectCause) -> Unit,
  val activate: suspend () -> Unit,
  val deactivate: suspend () -> Unit,
)
