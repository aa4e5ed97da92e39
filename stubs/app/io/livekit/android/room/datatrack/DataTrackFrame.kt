// Stand-in for LiveKit's DataTrackFrame (see README): the served LiveKit has no data tracks.
package io.livekit.android.room.datatrack

import io.livekit.uniffi.FfiDataTrackFrame

/** A frame received on a data track, converted from the native frame. */
class DataTrackFrame internal constructor(frame: FfiDataTrackFrame) {
  val payload: ByteArray = frame.payload
}
