/*
 * Immutable ringing-call display data; name, callerLabel and favourite are required, and every
 * other field may be null.
 */
package app.phone.nativebridge

data class PhoneRinging(
  val name: String, val subtitle: String?, val lineLabel: String?, val lineKind: String?,
  val accountInitial: String?, val accountTone: Int?, val tone: Int?, val initials: String?,
  val callerLabel: String, val favourite: Boolean, val context: String?,
  val request: PhoneCallSurface?,
)
