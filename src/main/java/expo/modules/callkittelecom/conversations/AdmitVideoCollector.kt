package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.flow.FlowCollector

internal class AdmitVideoCollector(
  private val engine: ConversationEngine,
  private val call: ConversationEngine.Call
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // observed(value == 2) runs only for live calls; true triggers a restore.
    if (engine.live(call) && call.video.observed(value == 2)) {
      engine.restoreVideoReceiverLater(call)
    }
  }
}
