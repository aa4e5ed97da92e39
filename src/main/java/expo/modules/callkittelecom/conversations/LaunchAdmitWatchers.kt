package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the Telecom-driven watcher coroutines and returns the job of the last one.
 */
internal class LaunchAdmitWatchers(
    private val controls: CallControlScope,
    private val call: ConversationEngine.Call,
    private val engine: ConversationEngine,
    private val id: String,
) {
    /**
     * All four watchers are children of scope; under AdmitWatchers' coroutineScope one
     * failing cancels the others. The returned job covers only the mute watch.
     */
    operator fun invoke(scope: CoroutineScope): Job {
        scope.launch {
            AdmitEndpointsCollect(controls, call, engine, id)()
        }
        scope.launch {
            AdmitRouteCollect(controls, engine, id)()
        }
        scope.launch {
            AdmitCallTypeWatch(controls, engine, call)()
        }
        return scope.launch {
            AdmitMuteWatch(controls, engine, call, id)()
        }
    }
}
