/*
 * Maps claim failures to reason codes, each entry carrying the string it reports. The companion's
 * from keeps an explicit rejection's reason, maps timeouts and HTTP statuses to specific reasons,
 * and falls back to NETWORK for other I/O failures and FAILED otherwise.
 */
package app.phone.nativebridge

import java.io.IOException
import java.net.SocketTimeoutException

internal enum class PhoneV2ClaimReason(val code: String) {
	FAILED("claimFailed"),
	LOST("claimLost"),
	TIMED_OUT("claimTimedOut"),
	NETWORK("claimNetworkFailed"),
	UNAUTHORIZED("claimUnauthorized"),
	FORBIDDEN("claimForbidden"),
	NOT_FOUND("claimNotFound"),
	CONFLICT("claimConflict"),
	GONE("claimGone"),
	SERVER("claimServerFailed"),
	HTTP("claimHttpFailed"),
	INVALID_RESPONSE("claimInvalidResponse"),
	ENROLLMENT_MISSING("claimEnrollmentMissing"),
	ENROLLMENT_EXPIRED("claimEnrollmentExpired"),
	ACCOUNT_MISMATCH("claimAccountMismatch"),
	DEVICE_MISMATCH("claimDeviceMismatch"),
	CALL_MISMATCH("claimCallMismatch"),
	GENERATION_MISMATCH("claimGenerationMismatch"),
	INVITATION_MISMATCH("claimInvitationMismatch");

	companion object {
		/**
		 * Branch order matters: SocketTimeoutException is an IOException, so it must precede the
		 * IOException branch to yield TIMED_OUT; status 503 gives SERVER and 400 gives HTTP.
		 */
		fun from(failure: Exception): PhoneV2ClaimReason =
			when (failure) {
				is PhoneV2ClaimRejected -> failure.reason
				is SocketTimeoutException -> TIMED_OUT
				is PhoneNativeControlFailure ->
					when (failure.status) {
						401 -> UNAUTHORIZED
						403 -> FORBIDDEN
						404 -> NOT_FOUND
						409 -> CONFLICT
						410 -> GONE
						in 500..599 -> SERVER
						else -> HTTP
					}
				is IOException -> NETWORK
				else -> FAILED
			}
	}
}
