/*
 * Passes each current endpoint emitted by the flow to the engine as the route update for this call
 * id.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal class AdmitRouteCollector(private val engine: ConversationEngine, private val id: String) : FlowCollector<CallEndpointCompat> { override suspend fun emit(value: CallEndpointCompat) { engine.updateRoutes(id, value) } }
