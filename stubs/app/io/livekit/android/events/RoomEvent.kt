// Stand-in for the LiveKit Android SDK's room events (see README).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Only six of the SDK's room events exist in this stub, so others, such as ParticipantConnected,
 * are never posted.
 */
sealed class RoomEvent(val room: Room) {
  class TrackPublished(room: Room, val publication: TrackPublication) : RoomEvent(room)
  class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication) : RoomEvent(room)
  class TrackUnsubscribed(room: Room, val track: Track, val publication: TrackPublication) : RoomEvent(room)
  class Reconnecting(room: Room) : RoomEvent(room)
  class Reconnected(room: Room) : RoomEvent(room)
  class Disconnected(room: Room, val reason: DisconnectReason) : RoomEvent(room)
}

enum class DisconnectReason {
  UNKNOWN_REASON,
  CLIENT_INITIATED,
  PARTICIPANT_REMOVED,
  ROOM_DELETED,
  JOIN_FAILURE,
}

/** The room's event stream; events sent with no collector are dropped. */
class RoomEvents {
  private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
  val events: SharedFlow<RoomEvent> get() = flow

  internal fun post(event: RoomEvent) {
    flow.tryEmit(event)
  }
}
