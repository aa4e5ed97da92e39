package expo.modules.callkittelecom.conversations

import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Maps WebRTC record start and stop onto the warm audio's pump state.
 */
class RecordStateListener(private val heat: NativeWarmAudio) : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() = heat.pumpStarted()
    override fun onWebRtcAudioRecordStop() = heat.pumpStopped()
}
