// Stand-in for the LiveKit Android SDK's local participant (see README): publishes to the
// stand-in room.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowObservable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

open class Participant {
  @JvmInline value class Identity(val value: String)
}

class ParticipantPermission(
  val canPublish: Boolean = false,
  val canPublishSources: List<Track.Source> = emptyList(),
)

class LocalParticipant internal constructor(private val room: Room) : Participant(), FlowObservable {
  private val permissionFlow = MutableStateFlow(ParticipantPermission())
  private val publications = LinkedHashMap<String, TrackPublication>()

  @Volatile var identity: Identity? = null
    internal set
  var permissions: ParticipantPermission
    get() = permissionFlow.value
    internal set(value) {
      permissionFlow.value = value
    }
  val audioTrackCaptureDefaults = LocalAudioTrackOptions()
  val trackPublications: Map<String, TrackPublication>
    get() = synchronized(publications) { publications.toMap() }

  override fun flowOf(property: String): Flow<*> = when (property) {
    "permissions" -> permissionFlow
    else -> error("$property is not observable")
  }

  fun createAudioTrack(name: String = "microphone", options: LocalAudioTrackOptions = audioTrackCaptureDefaults) =
    LocalAudioTrack(name, options)

  /** Publishes on the room; false when not connected or not allowed to publish. */
  suspend fun publishAudioTrack(track: LocalAudioTrack): Boolean {
    if (!room.connected || !permissions.canPublish || track.disposed) return false
    synchronized(publications) {
      // This stub numbers the sid itself, while in the LiveKit SDK the server assigns track sids.
      val sid = "TR_local_${publications.size + 1}"
      publications[sid] = LocalTrackPublication(sid, track)
    }
    return true
  }

  fun unpublishTrack(track: Track) {
    synchronized(publications) { publications.values.removeAll { it.track === track } }
  }

  /** Sends one DTMF digit to the room; fails when not connected. */
  fun publishDtmf(code: Int, digit: String): Result<Unit> = runCatching {
    check(room.connected) { "Room not connected" }
    room.receiveDtmf(code, digit)
  }

  internal fun microphone(): LocalAudioTrack? = synchronized(publications) {
    publications.values.mapNotNull { (it as? LocalTrackPublication)?.track }.firstOrNull { it.started }
  }
}
