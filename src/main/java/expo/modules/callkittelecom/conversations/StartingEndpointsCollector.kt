/*
 * Stores each emitted list of call endpoints on the engine, replacing the previous list.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector

internal class StartingEndpointsCollector(private val engine: ConversationEngine) : FlowCollector<List<CallEndpointCompat>> {
  override suspend fun emit(value: List<CallEndpointCompat>) {
    // toList() makes a new list, so later changes to the emitted list don't reach the engine.
    engine.startingEndpoints = value.toList()
  }
}
