/*
 * Adapts the transport probe's request into a no-argument function that yields a stats callback.
 */
package expo.modules.callkittelecom.conversations

import livekit.org.webrtc.RTCStatsCollectorCallback

internal class TransportStatsRequest(private val probe: NativeTransportProbe) : () -> RTCStatsCollectorCallback {
    override fun invoke(): RTCStatsCollectorCallback = probe.request()
}
