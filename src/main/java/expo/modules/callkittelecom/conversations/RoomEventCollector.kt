/*
 * Reacts to room events for one native session. When a remote track is published, it subscribes to
 * it. When a remote audio track is subscribed, it wires the track into the probe, readiness and
 * hook sinks, and it unwires them again on unsubscribe. Each subscription also records the track
 * on the session, emits media-stage signals, and completes the remote-track deferred. Other events
 * are ignored.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector<T>(
    private val session: LiveKitNativeSession,
    private val probe: NativePcmProbe,
    private val readiness: NativeDecodedAudioReadiness,
    private val remoteTrackReady: CompletableDeferred<Unit>,
    private val launchScope: CoroutineScope,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The value is cast to RoomEvent without a check, so a value of any other type throws.
        when (val event = value as RoomEvent) {
            is RoomEvent.TrackPublished -> {
                // Once the session is closed, newly published tracks are no longer subscribed.
                if (session.closed) return
                (event.publication as? RemoteTrackPublication)?.let { publication ->
                    publication.subscribed = true
                }
            }
            is RoomEvent.TrackSubscribed -> {
                // Only remote audio tracks are handled, and other subscribed tracks return early.
                val track = event.track as? RemoteAudioTrack ?: return
                NativeMediaSignals.emit(session.serverId, NativeMediaStage.REMOTE_SUBSCRIBED)
                NativeMediaSignals.emit(
                    session.serverId,
                    NativeMediaStage.REMOTE_TRACK_AVAILABLE,
                    mapOf("role" to 2L),
                )
                session.tracks += track
                track.enabled = true
                track.addSink(probe.decoderSink)
                track.addSink(probe.answerSink)
                track.addSink(readiness)
                session.audioHooks?.let {
                    track.addSink(it.decodedSink)
                    it.subscribed(track)
                }
                // Completing an already completed deferred has no effect, so later subscriptions
                // leave it as it is.
                remoteTrackReady.complete(Unit)
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track as? RemoteAudioTrack ?: return
                NativeMediaSignals.emit(session.serverId, NativeMediaStage.REMOTE_UNSUBSCRIBED)
                session.tracks.remove(track)
                // Removal failures are swallowed here, so the hooks sink below is still detached.
                runCatching {
                    track.removeSink(probe.decoderSink)
                    track.removeSink(probe.answerSink)
                    track.removeSink(readiness)
                }
                session.audioHooks?.let { runCatching { track.removeSink(it.decodedSink) } }
            }
            else -> Unit
        }
    }
}
