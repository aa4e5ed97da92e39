/*
 * Exposes the room's publisher-side WebRTC stats query as a function that takes the callback
 * receiving the report.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsCollectorCallback

class PublisherStatsFunction(private val room: Room) : (RTCStatsCollectorCallback) -> Unit {
    override fun invoke(callback: RTCStatsCollectorCallback) {
        room.getPublisherRTCStats(callback)
    }
}
