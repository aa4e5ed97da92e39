/*
 * Runs a claim request and falls back to reconcile when it throws an I/O failure.
 */
package app.phone.nativebridge

internal object PhoneV2ClaimRecovery {
	const val CLAIM_TIMEOUT_MILLIS = 1700
	const val RECONCILE_TIMEOUT_MILLIS = 900

	suspend fun <T> claim(
		request: suspend () -> T,
		reconcile: suspend () -> T?,
	): T = reconcileControlTimeout(request, reconcile)
}
