/*
 * Bundles a call's media backend, server URL and participant token.
 */
package app.phone.nativebridge

class PhoneCallMediaConnection(
  val backend: String,
  val serverUrl: String,
  val participantToken: String,
) {
  override fun toString(): String = "PhoneCallMediaConnection(backend=$backend)"
}
