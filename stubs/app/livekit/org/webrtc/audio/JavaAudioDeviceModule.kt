// Stand-in for WebRTC's Java audio device module (see README): no sound hardware. Playout and
// recording run as 10 ms ticks driven by the stand-in room (io.livekit.android.room.Room).
package livekit.org.webrtc.audio

import android.media.AudioFormat
import java.nio.ByteBuffer

class JavaAudioDeviceModule private constructor(builder: Builder) {
  interface AudioTrackStateCallback {
    fun onWebRtcAudioTrackStart()
    fun onWebRtcAudioTrackStop()
  }

  interface AudioRecordStateCallback {
    fun onWebRtcAudioRecordStart()
    fun onWebRtcAudioRecordStop()
  }

  /** Gets each 10 ms of played-out PCM. */
  interface PlaybackSamplesReadyCallback {
    fun onWebRtcAudioTrackSamplesReady(samples: AudioSamples)
  }

  /** Sees each captured buffer before it is sent; returns the capture time to use. */
  interface AudioBufferCallback {
    fun onBuffer(
      buffer: ByteBuffer,
      audioFormat: Int,
      channelCount: Int,
      sampleRate: Int,
      bytesRead: Int,
      captureTimeNs: Long,
    ): Long
  }

  class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

  class Builder {
    internal var trackState: AudioTrackStateCallback? = null
    internal var recordState: AudioRecordStateCallback? = null
    internal var playbackSamples: PlaybackSamplesReadyCallback? = null

    fun setAudioTrackStateCallback(callback: AudioTrackStateCallback) = apply { trackState = callback }
    fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = apply { recordState = callback }
    fun setPlaybackSamplesReadyCallback(callback: PlaybackSamplesReadyCallback) = apply { playbackSamples = callback }
    fun createAudioDeviceModule() = JavaAudioDeviceModule(this)
  }

  private val trackState = builder.trackState
  private val recordState = builder.recordState
  private val playbackSamples = builder.playbackSamples
  @Volatile var speakerMuted = false
    private set
  @Volatile var recordEnabled = true
    private set
  private var playing = false
  private var recording = false

  fun setSpeakerMute(mute: Boolean) {
    speakerMuted = mute
  }

  fun setAudioRecordEnabled(enabled: Boolean) {
    recordEnabled = enabled
  }

  /** One playout tick: starts playout on first use and hands on what the speaker plays. */
  @Synchronized
  fun playOut(pcm: ByteArray) {
    if (!playing) {
      playing = true
      trackState?.onWebRtcAudioTrackStart()
    }
    val out = if (speakerMuted) ByteArray(pcm.size) else pcm
    playbackSamples?.onWebRtcAudioTrackSamplesReady(AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, out))
  }

  /** One capture tick; records while enabled and a started microphone is sent ([capture] not null). */
  @Synchronized
  fun record(capture: ((ByteBuffer, Int, Int, Int, Int, Long) -> Unit)?) {
    if (recording != (recordEnabled && capture != null)) {
      recording = !recording
      if (recording) recordState?.onWebRtcAudioRecordStart() else recordState?.onWebRtcAudioRecordStop()
    }
    if (!recording || capture == null) return
    val buffer = ByteBuffer.allocateDirect(FRAME_BYTES)
    capture(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, FRAME_BYTES, System.nanoTime())
  }

  /** Ends playout and recording, as releasing the room does. */
  @Synchronized
  fun stop() {
    if (playing) trackState?.onWebRtcAudioTrackStop()
    if (recording) recordState?.onWebRtcAudioRecordStop()
    playing = false
    recording = false
  }

  companion object {
    const val SAMPLE_RATE = 48_000
    /** 10 ms of 16-bit mono PCM. */
    const val FRAME_BYTES = SAMPLE_RATE / 100 * 2
  }
}
