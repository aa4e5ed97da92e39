/*
 * Builds LiveKit overrides from the media options, passing the given audio options through and
 * adding peer connection factory options only when the network monitor should be disabled.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKitOverrides
import livekit.org.webrtc.PeerConnectionFactory

/**
 * Defaults to the shared ConversationMedia.options.
 */
internal class LiveKitNativeConfiguration(private val options: NativeMediaOptions = ConversationMedia.options) {
    fun overrides(audio: AudioOptions? = null): LiveKitOverrides {
        val factoryOptions = if (options.disableNetworkMonitor) {
            PeerConnectionFactory.Options().apply { disableNetworkMonitor = true }
        } else {
            // No factory options are passed when the monitor stays enabled.
            null
        }
        return LiveKitOverrides(
            audioOptions = audio,
            peerConnectionFactoryOptions = factoryOptions,
        )
    }
}
