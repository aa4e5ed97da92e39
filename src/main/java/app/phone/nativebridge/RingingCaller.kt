/*
 * Holds a ringing caller's display name plus an optional number and label.
 */
package app.phone.nativebridge

data class RingingCaller(
  val name: String,
  val number: String?,
  val label: String?,
)
