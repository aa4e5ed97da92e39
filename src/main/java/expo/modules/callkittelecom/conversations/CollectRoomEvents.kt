/*
 * Feeds every event from a room's shared event flow into a new RoomEventCollector, which is handed
 * the session, PCM probe, decoded-audio readiness, the deferred as remoteTrackReady and the scope
 * it may launch work in.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.room.Room
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun collectRoomEvents(
    scope: CoroutineScope,
    candidate: Room,
    session: LiveKitNativeSession,
    probe: NativePcmProbe,
    readiness: NativeDecodedAudioReadiness,
    deferred: CompletableDeferred<Unit>
) {
    // The shared event flow never completes, so this only ends by cancellation.
    candidate.events.events.collect(
        RoomEventCollector(
            session = session,
            probe = probe,
            readiness = readiness,
            remoteTrackReady = deferred,
            launchScope = scope
        )
    )
}
