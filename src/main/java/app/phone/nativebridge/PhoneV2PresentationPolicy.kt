package app.phone.nativebridge

/** Framework-independent decisions for Phone V2 call notifications. */
internal object PhoneV2PresentationPolicy {
  /** A posted ringing notification needs refreshing when its join request changed. */
  fun refreshRinging(
    postedRequest: Boolean?,
    currentRequest: Boolean,
  ): Boolean = postedRequest != null && postedRequest != currentRequest

  /**
   * Ringing and ongoing calls post to separate channels.
   */
  fun channel(ringing: Boolean): String = if (ringing) {
    "phone-ringing"
  } else {
    "phone-calls"
  }

  /**
   * Matches the "Listen"/"Assistant" label chosen for the ringing action.
   */
  fun extraAction(requestsJoin: Boolean): String =
    if (requestsJoin) "LISTEN" else "ASSISTANT"
}
