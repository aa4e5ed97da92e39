// Stand-in for LiveKit's native (FFI) data track stream (see README): the served LiveKit has no
// data tracks, so this holds the stream and frame members that DataTrackStream reads.
package io.livekit.uniffi

/** One frame as the native layer hands it over. */
class FfiDataTrackFrame(val payload: ByteArray)

/** A native stream of frames for one data track. */
interface DataTrackStreamInterface {
  /** Waits for the next frame; null once the stream has ended. */
  suspend fun next(): FfiDataTrackFrame?
}
