/*
 * Declares hooks that an implementation supplies to plug into LiveKit's WebRTC audio path on both
 * the capture and playback sides, plus track notices and a close. capturePostProcessor,
 * captureOptions and audioDeviceCreated have defaults: null, the unchanged defaults and Unit.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteAudioTrack
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule

interface NativeAudioHooks {
  val decodedSink: AudioTrackSink
  val capturePostProcessor: AudioProcessorInterface? get() = null

  fun captureOptions(defaults: LocalAudioTrackOptions): LocalAudioTrackOptions = defaults
  fun audioDeviceCreated(device: JavaAudioDeviceModule) = Unit
  fun configureOutput(
    builder: JavaAudioDeviceModule.Builder,
    observer: JavaAudioDeviceModule.PlaybackSamplesReadyCallback
  )
  /**
   * Returns the callback to use in place of pacing, which the implementation may wrap.
   */
  fun capture(pacing: AudioBufferCallback): AudioBufferCallback
  fun subscribed(track: RemoteAudioTrack)
  fun published(publication: LocalTrackPublication)
  fun close()
}
