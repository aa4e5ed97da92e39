// Stand-in for the LiveKit Android SDK's tracks and publications (see README).
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink

open class Track(val name: String) {
  enum class Source { MICROPHONE, CAMERA, SCREEN_SHARE, UNKNOWN }

  @Volatile var enabled = true
}

class LocalAudioTrackOptions(
  val noiseSuppression: Boolean = true,
  val echoCancellation: Boolean = true,
  val autoGainControl: Boolean = true,
)

/** The microphone track: once started it captures while enabled and not disposed. */
class LocalAudioTrack(name: String, val options: LocalAudioTrackOptions) : Track(name) {
  @Volatile var bufferCallback: AudioBufferCallback? = null
    private set
  @Volatile var started = false
    private set
  @Volatile var disposed = false
    private set

  fun setAudioBufferCallback(callback: AudioBufferCallback?) {
    bufferCallback = callback
  }

  fun start() {
    check(!disposed)
    started = true
  }

  fun stop() {
    started = false
  }

  fun stopPrewarm() {
    started = false
  }

  fun dispose() {
    started = false
    disposed = true
  }
}

/** A remote audio track: its decoded PCM goes to every sink while it is enabled. */
class RemoteAudioTrack(name: String) : Track(name) {
  private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

  fun addSink(sink: AudioTrackSink) {
    sinks.addIfAbsent(sink)
  }

  fun removeSink(sink: AudioTrackSink) {
    sinks.remove(sink)
  }

  internal fun deliver(pcm: ByteArray, sampleRate: Int) {
    if (!enabled) return
    sinks.forEach {
      it.onData(java.nio.ByteBuffer.wrap(pcm), 16, sampleRate, 1, pcm.size / 2, System.currentTimeMillis())
    }
  }
}

open class TrackPublication(val sid: String, open val track: Track?)

/** A published microphone; muting disables its track, so it sends silence. */
class LocalTrackPublication(sid: String, override val track: LocalAudioTrack) : TrackPublication(sid, track) {
  @Volatile var muted = false
    @JvmName("assignMuted") set(value) {
      field = value
      track.enabled = !value
    }

  fun setMuted(muted: Boolean) {
    this.muted = muted
  }
}

/** A remote publication; setting subscribed asks the room for its track. */
class RemoteTrackPublication(
  sid: String,
  override val track: RemoteAudioTrack,
  private val subscribe: (RemoteTrackPublication) -> Unit,
) : TrackPublication(sid, track) {
  var subscribed = false
    set(value) {
      val changed = value && !field
      field = value
      if (changed) subscribe(this)
    }
}
