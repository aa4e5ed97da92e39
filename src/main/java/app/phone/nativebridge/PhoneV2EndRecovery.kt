/*
 * Sends an end-call command, recovering from I/O failures through a status check.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject

internal object PhoneV2EndRecovery {
	const val REQUEST_TIMEOUT_MILLIS = 1300
	const val STATUS_TIMEOUT_MILLIS = 700

	suspend fun command(
		action: String,
		request: suspend () -> Unit,
		status: suspend () -> JsonObject,
	) {
		// After an I/O failure, the command counts as done only if the status holds JSON true at
		// deviceLeft for leave, hangupConfirmed for hangup, or endConfirmed otherwise; if not, the
		// original failure is rethrown.
		reconcileControlTimeout(
			request = {
				request()
				true
			},
			reconcile = {
				val snapshot = status()
				val key = when (action) {
					"leave" -> "deviceLeft"
					"hangup" -> "hangupConfirmed"
					else -> "endConfirmed"
				}
				val value = snapshot.get(key)
				if (
					value?.isJsonPrimitive == true &&
					value.asJsonPrimitive.isBoolean &&
					value.asBoolean
				) true else null
			},
		)
	}
}
