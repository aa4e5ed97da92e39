/*
 * Rejected call-control request: its HTTP status and a user-facing message.
 */
package app.phone.nativebridge

internal class PhoneNativeControlFailure(val status: Int, message: String) : IllegalStateException(message)
