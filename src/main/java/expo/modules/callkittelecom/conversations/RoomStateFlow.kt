/*
 * Presents a RoomEvent flow as a flow of connection states; each collect call starts its own
 * upstream collection through a new RoomStateCollector.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomStateFlow(
    private val upstream: Flow<RoomEvent>
) : Flow<NativeRoomState> {
    override suspend fun collect(collector: FlowCollector<NativeRoomState>) {
        upstream.collect(RoomStateCollector(collector))
    }
}
