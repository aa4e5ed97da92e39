/*
 * Wraps the audio device module's record switch as a boolean function that toggles microphone
 * capture.
 */
package expo.modules.callkittelecom.conversations

import livekit.org.webrtc.audio.JavaAudioDeviceModule

class AudioRecordToggle(private val module: JavaAudioDeviceModule) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = module.setAudioRecordEnabled(enabled)
}
