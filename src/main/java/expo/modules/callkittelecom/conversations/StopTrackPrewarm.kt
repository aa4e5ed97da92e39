/*
 * Ends prewarming on the given local audio track.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.room.track.LocalAudioTrack

private suspend fun stopTrackPrewarm(track: LocalAudioTrack) {
    track.stopPrewarm()
}
