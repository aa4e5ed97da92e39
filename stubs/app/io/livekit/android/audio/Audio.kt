// Stand-in for the LiveKit Android SDK's audio types (see README).
package io.livekit.android.audio

import java.nio.ByteBuffer

/** Decides how the room uses the platform's audio focus and mode. */
interface AudioHandler

/** Leaves audio focus and mode to the app. */
class NoAudioHandler : AudioHandler

/** Processes captured audio before it is sent. */
interface AudioProcessorInterface

class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)

/** Sees each captured microphone buffer before it is sent; returns the capture time to use. */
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
