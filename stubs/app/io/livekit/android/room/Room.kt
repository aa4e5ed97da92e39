// Stand-in for the LiveKit Android SDK's Room and the LiveKit media server (see README). There is
// no server: connect checks the URL and reads the room, identity, expiry and grants from the
// access token (a JWT), and the far end is one remote participant whose audio track plays a
// tone. A 10 ms tick plays that tone out through the audio device module and feeds the started
// microphone to its capture callback. Stats report a connected ICE/DTLS transport once joined.
package io.livekit.android.room

import android.content.Context
import android.net.Uri
import android.util.Base64
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

class Room internal constructor(val context: Context, overrides: LiveKitOverrides) {
  class LKObjects(val audioDeviceModule: JavaAudioDeviceModule)

  val events = RoomEvents()
  val localParticipant = LocalParticipant(this)
  val lkObjects = LKObjects(
    overrides.audioOptions?.audioDeviceModule ?: JavaAudioDeviceModule.Builder()
      .also { builder -> overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(builder) }
      .createAudioDeviceModule()
  )
  @Volatile var name: String? = null
    private set
  @Volatile var connected = false
    private set
  /** DTMF digits this room's server received, in order. */
  val receivedDtmf = CopyOnWriteArrayList<String>()
  private val subscribed = CopyOnWriteArrayList<RemoteAudioTrack>()
  private var ticker: Thread? = null

  suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
    check(!connected) { "Room already connected" }
    val uri = Uri.parse(url)
    require(uri.scheme == "ws" || uri.scheme == "wss") { "Invalid LiveKit URL" }
    require(!uri.host.isNullOrEmpty()) { "Invalid LiveKit URL" }
    val claims = token.split('.').takeIf { it.size == 3 }
      ?.let { JSONObject(String(Base64.decode(it[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) }
      ?: throw IllegalArgumentException("Invalid access token")
    require(claims.optLong("exp", Long.MAX_VALUE) > System.currentTimeMillis() / 1_000) { "Access token expired" }
    val grant = claims.optJSONObject("video") ?: JSONObject()
    require(grant.optBoolean("roomJoin", true)) { "Access token does not allow joining" }
    name = grant.optString("room").takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Access token names no room")
    localParticipant.identity = Participant.Identity(claims.optString("sub"))
    localParticipant.permissions = ParticipantPermission(canPublish = grant.optBoolean("canPublish", true))
    connected = true
    connectedRooms += this
    // The far end is already in the room with its microphone published.
    val remote = RemoteTrackPublication("TR_remote_1", RemoteAudioTrack("remote-microphone")) { publication ->
      subscribed.addIfAbsent(publication.track)
      events.post(RoomEvent.TrackSubscribed(this, publication.track, publication))
    }
    events.post(RoomEvent.TrackPublished(this, remote))
    if (options.autoSubscribe) remote.subscribed = true
    ticker = thread(name = "livekit-room-${name}", isDaemon = true) { tick() }
  }

  private fun tick() {
    val module = lkObjects.audioDeviceModule
    var frame = 0L
    while (connected) {
      val pcm = tone(frame++)
      if (subscribed.isNotEmpty()) {
        subscribed.forEach { it.deliver(pcm, JavaAudioDeviceModule.SAMPLE_RATE) }
        module.playOut(pcm)
      }
      module.record(localParticipant.microphone()?.let { track ->
        { buffer, format, channels, rate, bytes, time -> track.bufferCallback?.onBuffer(buffer, format, channels, rate, bytes, time) }
      })
      try {
        Thread.sleep(10)
      } catch (_: InterruptedException) {
        return
      }
    }
  }

  /** 10 ms of a 440 Hz tone, 16-bit mono little endian. */
  private fun tone(frame: Long): ByteArray {
    val samples = JavaAudioDeviceModule.FRAME_BYTES / 2
    return ByteArray(samples * 2).also { bytes ->
      for (i in 0 until samples) {
        val value = (sin(2 * PI * 440 * (frame * samples + i) / JavaAudioDeviceModule.SAMPLE_RATE) * 3_000).toInt()
        bytes[2 * i] = value.toByte()
        bytes[2 * i + 1] = (value shr 8).toByte()
      }
    }
  }

  internal fun receiveDtmf(code: Int, digit: String) {
    require(code in 0..15 && digit.length == 1) { "Invalid DTMF digit" }
    receivedDtmf += digit
  }

  /** What the server does to this room: a drop and recovery of the signal connection, or its end. */
  fun serverReconnecting() = events.post(RoomEvent.Reconnecting(this))

  fun serverReconnected() = events.post(RoomEvent.Reconnected(this))

  fun serverDisconnected(reason: DisconnectReason) {
    if (!connected) return
    stopMedia()
    events.post(RoomEvent.Disconnected(this, reason))
  }

  fun setSpeakerMute(muted: Boolean) = lkObjects.audioDeviceModule.setSpeakerMute(muted)

  fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) = stats(callback)

  fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) = stats(callback)

  /** Delivered off the caller's thread, as WebRTC does. */
  private fun stats(callback: RTCStatsCollectorCallback) {
    val state = if (connected) "connected" else "new"
    val report = RTCStatsReport(
      listOf(
        RTCStats("T01", "transport", mapOf("iceState" to state, "dtlsState" to state, "selectedCandidatePairId" to "CP01")),
        RTCStats("CP01", "candidate-pair", mapOf("state" to if (connected) "succeeded" else "in-progress")),
      ).associateBy { it.id }
    )
    thread(isDaemon = true) { callback.onStatsDelivered(report) }
  }

  fun release() {
    stopMedia()
  }

  private fun stopMedia() {
    connected = false
    connectedRooms -= this
    ticker?.interrupt()
    ticker = null
    subscribed.clear()
    lkObjects.audioDeviceModule.stop()
  }

  companion object {
    /** The connected rooms, as the media server knows them. */
    val connectedRooms = CopyOnWriteArrayList<Room>()
  }
}
