/*
 * Disposes a retired local audio track, skipping a null track.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.room.track.LocalAudioTrack

private suspend fun disposeRetiredTrack(retired: LocalAudioTrack?) {
    retired?.dispose()
}
