/*
 * Forwards the audio device module's record start and stop callbacks into the warm-audio pump
 * state.
 */
package expo.modules.callkittelecom.conversations

import livekit.org.webrtc.audio.JavaAudioDeviceModule

class RecordStateListener(private val warmAudio: NativeWarmAudio) : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() = warmAudio.pumpStarted()
    override fun onWebRtcAudioRecordStop() = warmAudio.pumpStopped()
}
