/*
 * Lists the media backend names this bridge can connect through.
 */
package app.phone.nativebridge

object PhoneCallMediaTransports {
  val supportedBackends: List<String> = listOf("livekit")
}
