/*
 * Forwards the audio device module's playback track start and stop callbacks into the warm-audio
 * state.
 */
package expo.modules.callkittelecom.conversations

import livekit.org.webrtc.audio.JavaAudioDeviceModule

class PlaybackStateListener(private val warmAudio: NativeWarmAudio) : JavaAudioDeviceModule.AudioTrackStateCallback {
    override fun onWebRtcAudioTrackStart() = warmAudio.playbackStarted()
    override fun onWebRtcAudioTrackStop() = warmAudio.playbackStopped()
}
