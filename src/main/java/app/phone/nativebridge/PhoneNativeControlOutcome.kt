package app.phone.nativebridge

/** How a call ended on this device, as the call-control server is told. */
enum class PhoneNativeControlOutcome(val wire: String) {
  /** It ended while still ringing. */
  CANCELLED("cancelled"),
  ENDED("ended"),
}
