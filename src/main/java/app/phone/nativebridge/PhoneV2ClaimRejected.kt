/*
 * Exception that carries a claim reason and uses the reason's code as its message.
 */
package app.phone.nativebridge

internal class PhoneV2ClaimRejected(
	val reason: PhoneV2ClaimReason,
) : IllegalStateException(reason.code)
