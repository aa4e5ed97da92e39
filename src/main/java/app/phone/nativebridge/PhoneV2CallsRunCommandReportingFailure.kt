/*
 * Runs a command and shows any failure other than cancellation. Unless the failure is a refusal,
 * it then reconciles platform state for the id. onFinished runs in every case.
 */
package app.phone.nativebridge

import android.content.Context

import java.util.concurrent.CancellationException

internal suspend fun runCommandReportingFailure(
    command: suspend () -> Unit,
    context: Context,
    id: String,
    onFinished: () -> Unit,
) {
    try {
        command()
    } catch (error: CancellationException) {
        // Cancellation is rethrown, so it is neither shown nor reconciled.
        throw error
    } catch (error: Exception) {
        PhoneV2Calls.showCommandError(context, error)
        // A refusal still shows the error but skips failure reconciliation.
        if (error is PhoneNativeException && error.code == "refused") {
            return
        }
        PhoneV2Calls.platformCleanup.reconcileAfterFailure(id)
    } finally {
        onFinished()
    }
}
