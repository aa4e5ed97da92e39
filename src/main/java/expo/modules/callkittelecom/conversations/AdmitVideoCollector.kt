/*
 * Collects call type values, treating only CALL_TYPE_VIDEO_CALL as video, and schedules a video
 * receiver restore when the call's video state asks for one.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallAttributesCompat
import kotlinx.coroutines.flow.FlowCollector

internal class AdmitVideoCollector(
  private val engine: ConversationEngine,
  private val call: ConversationEngine.Call
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // observed runs only for live calls; true triggers a restore.
    if (engine.live(call) && call.video.observed(value == CallAttributesCompat.CALL_TYPE_VIDEO_CALL)) {
      engine.restoreVideoReceiverLater(call)
    }
  }
}
