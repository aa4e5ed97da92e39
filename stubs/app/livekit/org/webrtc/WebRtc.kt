// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc; see README): the sink, stats and
// factory-option types the media code uses. The stats come from the stand-in room.
package livekit.org.webrtc

import java.nio.ByteBuffer

/** Receives decoded PCM of a remote audio track. */
interface AudioTrackSink {
  fun onData(
    audioData: ByteBuffer,
    bitsPerSample: Int,
    sampleRate: Int,
    numberOfChannels: Int,
    numberOfFrames: Int,
    absoluteCaptureTimestampMs: Long,
  )
}

/** One stats object: its type ("transport", "candidate-pair", ...) and its members. */
class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

/** A stats report, keyed by stats id. */
class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
  fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnectionFactory {
  class Options {
    var disableNetworkMonitor = false
  }
}
