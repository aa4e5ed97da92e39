package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.SystemCommandOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal class PhoneV2SystemCommands(
    private val showError: (PhoneNativeException) -> Unit,
    private val telemetry: (Map<String, Any?>) -> Unit,
) {
    fun observe(
        scope: CoroutineScope,
        outcomes: SharedFlow<SystemCommandOutcome>,
    ): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        outcomes.collect { outcome ->
            telemetry(PhoneV2Telemetry.systemCommandProperties(outcome))
            // A failed outcome is shown, and collection continues with later outcomes.
            try {
                requirePerformed(outcome.outcome)
            } catch (error: PhoneNativeException) {
                showError(error)
            }
        }
    }
}
