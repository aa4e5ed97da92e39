package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

/**
 * Awaits the call's control scope becoming ready.
 */
internal class AdmitAwaitReady(private val call: ConversationEngine.Call) {
    /**
     * Suspends until ready supplies the control scope the watchers need.
     */
    suspend operator fun invoke(): CallControlScope = call.ready.await()
}
