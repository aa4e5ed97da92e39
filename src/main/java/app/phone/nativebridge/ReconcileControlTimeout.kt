package app.phone.nativebridge

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Only an IOException from request triggers reconcile; any other failure propagates unchanged.
 */
internal suspend fun <T> reconcileControlTimeout(
	request: suspend () -> T,
	reconcile: suspend () -> T?,
): T {
	return try {
		request()
	} catch (timeout: IOException) {
		// A failed reconcile falls back to the original I/O failure; cancellation still propagates.
		val reconciled = try {
			reconcile()
		} catch (cancelled: CancellationException) {
			throw cancelled
		} catch (failure: Exception) {
			null
		}
		reconciled ?: throw timeout
	}
}
