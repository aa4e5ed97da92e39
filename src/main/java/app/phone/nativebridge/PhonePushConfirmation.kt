package app.phone.nativebridge

/** Decides when a push token must be sent and which token counts as confirmed. */
object PhonePushConfirmation {
  enum class Outcome { ACCEPTED, REFUSED, UNKNOWN }

  fun needsSend(token: String, confirmed: String?, renewed: Boolean): Boolean =
    renewed || token != confirmed

  fun settle(confirmed: String?, sent: String, outcome: Outcome): String? = when (outcome) {
    Outcome.ACCEPTED -> sent
    Outcome.REFUSED -> confirmed.takeIf { it != sent }
    Outcome.UNKNOWN -> confirmed
  }

  fun outcome(failure: Exception): Outcome {
    val status = (failure as? PhoneNativeControlFailure)?.status ?: return Outcome.UNKNOWN
    return if (status in 400..499) Outcome.REFUSED else Outcome.UNKNOWN
  }
}
