package app.phone.nativebridge

/** Where the end of a leg's server call is known from. */
internal sealed interface PhoneV2ServerEndSource {
  /** The server confirmed that the call ended. */
  data object Confirmed : PhoneV2ServerEndSource

  /** Only the local expiry is known, in epoch seconds. */
  data class Local(val value: Long) : PhoneV2ServerEndSource
}
