// Stand-in for the LiveKit Android SDK (see README): creates the stand-in room, whose media
// server and audio device are plain stand-ins too.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
  @Volatile var loggingLevel = LoggingLevel.OFF

  fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
    Room(appContext, overrides)
}

class LiveKitOverrides(
  val audioOptions: AudioOptions? = null,
  val peerConnectionFactoryOptions: PeerConnectionFactory.Options? = null,
)

/** Audio set-up of a room; the customizer sees the device module's builder before it is built. */
class AudioOptions(
  val audioOutputType: Any? = null,
  val audioHandler: AudioHandler? = null,
  val audioDeviceModule: JavaAudioDeviceModule? = null,
  val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
  val keepCommunicationMode: Boolean = false,
  val audioProcessorOptions: AudioProcessorOptions? = null,
  val keepAudioMode: Boolean = false,
)

class ConnectOptions(
  val autoSubscribe: Boolean = true,
  val audio: Boolean = false,
  val video: Boolean = false,
)
