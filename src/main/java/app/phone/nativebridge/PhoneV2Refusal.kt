/*
 * Lists the reasons a Phone V2 call can be refused, each with its string code.
 */
package app.phone.nativebridge

internal enum class PhoneV2Refusal(val code: String) {
  EXPIRED("expired"),
  BUSY("anotherCallActive"),
  ENROLLMENT("enrollmentInvalid"),
  MISMATCH("accountOrDeviceMismatch"),
  FINISHED("invitationFinished"),
}
