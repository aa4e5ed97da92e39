/*
 * Stores each emitted endpoint list on the call, then asks the engine to refresh routes for this
 * id, passing no current endpoint.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal class AdmitEndpointsCollector(
  private val call: ConversationEngine.Call,
  private val engine: ConversationEngine,
  private val id: String
) : FlowCollector<List<CallEndpointCompat>> {
  override suspend fun emit(value: List<CallEndpointCompat>) {
    call.endpoints = value
    engine.updateRoutes(id, null)
  }
}
