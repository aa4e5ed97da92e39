/*
 * Shows the outcomes of system call commands to the user and turns refusal reasons into readable
 * text. `observe` sends telemetry for each outcome and shows an error when `requirePerformed`
 * throws. `refusalMessage` maps known reason codes to fixed messages, and `commandMessage` uses it
 * only for exceptions whose code is "refused".
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.SystemCommandOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal class PhoneV2SystemCommands(
    private val showError: (PhoneNativeException) -> Unit,
    private val telemetry: (Map<String, Any?>) -> Unit,
) {
    fun observe(
        scope: CoroutineScope,
        outcomes: SharedFlow<SystemCommandOutcome>,
    ): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        outcomes.collect { outcome ->
            telemetry(PhoneV2Telemetry.systemCommandProperties(outcome))
            try {
                outcome.outcome.requirePerformed()
            } catch (error: PhoneNativeException) {
                // Only PhoneNativeException is caught, so the collector keeps running for later
                // outcomes.
                showError(error)
            }
        }
    }
}

/**
 * Known claim reasons and identifier-like codes such as "fooBar_2" get a generic retry message.
 * Any other text, for example "Line busy.", is shown as it is.
 */
internal fun refusalMessage(reason: String): String = when (reason) {
  "claimEnrollmentMissing",
  "claimDeviceMismatch",
  "claimAccountMismatch",
  "accountOrDeviceMismatch",
  "claimUnauthorized",
  "claimForbidden",
  "claimEnrollmentExpired",
  "enrollmentInvalid" ->
      "Reconnect this device in Settings to take calls."
  "anotherCallActive" ->
      "End your other call first."
  "claimTimedOut" ->
      "Answering took too long. Try again."
  "claimNetworkFailed" ->
      "Couldn't connect. Check your connection and try again."
  "claimNotFound",
  "expired",
  "invitationFinished",
  "claimGone",
  "claimLost",
  "claimConflict" ->
      "This call is no longer available."
  "unsupportedHold" ->
      "Hold isn't available for this call."
  else -> if (PhoneV2ClaimReason.entries.any { it.code == reason }) {
    "Couldn't complete this action. Try again."
  } else if (reason.matches(Regex("[A-Za-z][A-Za-z0-9_]*"))) {
    // Bare identifier-like codes are never shown to the user as-is.
    "Couldn't complete this action. Try again."
  } else {
    // Reasons containing spaces or punctuation are taken as text that is already readable.
    reason
  }
}

/**
 * For other errors the code is appended, so message "Timeout" with code "net" gives "Timeout
 * (net)". A null message counts as empty in both branches.
 */
internal fun PhoneNativeException.commandMessage(): String =
    if (code == "refused") refusalMessage(message.orEmpty()) else "${message.orEmpty()} ($code)"
