/*
 * Groups callbacks for each ringing action; only reply takes an argument, an Int.
 */
package app.phone.nativebridge

class PhoneRingingActions(
  val answer: () -> Unit,
  val decline: () -> Unit,
  val sendToAssistant: () -> Unit,
  val notNow: () -> Unit,
  val listen: () -> Unit,
  val join: () -> Unit,
  val reply: (Int) -> Unit,
  val transcript: () -> Unit,
)
