@file:JvmName("NativeRoomConnectionKt")

package expo.modules.callkittelecom.conversations

import io.livekit.android.events.DisconnectReason

/**
 * Maximum time the room may remain reconnecting after transport interruption.
 */
internal const val NATIVE_MEDIA_RECONNECT_TIMEOUT_MILLIS = 30_000L

/**
 * Maps a LiveKit disconnect reason to caller intent.
 */
internal fun DisconnectReason.disconnection(): NativeMediaDisconnection =
  when (this) {
    // Only ROOM_DELETED and PARTICIPANT_REMOVED count as a remote end; every other reason is a
    // failure.
    DisconnectReason.CLIENT_INITIATED -> NativeMediaDisconnection.CLIENT_INITIATED
    DisconnectReason.ROOM_DELETED,
    DisconnectReason.PARTICIPANT_REMOVED,
    -> NativeMediaDisconnection.REMOTE_ENDED
    else -> NativeMediaDisconnection.FAILURE
  }
