/*
 * Suspends while collecting the scope's available endpoints flow, handing each emitted list to
 * AdmitEndpointsCollector until the collecting coroutine is cancelled.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

internal class AdmitEndpointsCollect(private val controls: CallControlScope, private val call: ConversationEngine.Call, private val engine: ConversationEngine, private val id: String) {
  suspend operator fun invoke() = controls.availableEndpoints.collect(AdmitEndpointsCollector(call, engine, id))
}
