package expo.modules.callkittelecom.conversations

import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.track.Track
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Suspends only until [permissions] observes one that can publish the microphone, then
 * starts [publish] once. It never creates the local microphone as a side effect of the wait.
 */
internal suspend fun publishNativeMicrophone(
    permissions: Flow<ParticipantPermission>,
    permissionUnavailable: () -> Unit,
    publish: suspend () -> Unit,
) {
    try {
        // An empty canPublishSources means no source restriction, so any permission with
        // canPublish qualifies.
        permissions.first { permission ->
            permission.canPublish && (
                permission.canPublishSources.isEmpty() ||
                    permission.canPublishSources.contains(Track.Source.MICROPHONE)
            )
        }
    } catch (error: TimeoutCancellationException) {
        // Only a timeout from an enclosing withTimeout reports unavailability. It is rethrown, so
        // publish never runs.
        permissionUnavailable()
        throw error
    }
    publish()
}
