package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

/**
 * Runs the watchers launched via LaunchAdmitWatchers and terminates the call as failed if they throw while it is live.
 */
internal class AdmitWatchers(
    private val engine: ConversationEngine,
    private val call: ConversationEngine.Call,
    private val id: String,
    private val controls: CallControlScope,
) {
    suspend operator fun invoke() {
        try {
            // coroutineScope returns only after every watcher ends, rethrowing the first failure.
            coroutineScope {
                LaunchAdmitWatchers(controls, call, engine, id)(this)
            }
        } catch (error: Exception) {
            // Errors are always swallowed here; a recorded failure wins, otherwise
            // FRAMEWORK_RESET.
            if (error !is CancellationException && engine.live(call)) {
                engine.terminateLater(id, "failed", call.failure ?: EndedFailure.FRAMEWORK_RESET)
            }
        }
    }
}
