/*
 * Turns room events into connection states for a downstream collector: reconnecting, reconnected,
 * or disconnected with its reason.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RoomStateCollector<T>(
    private val downstream: FlowCollector<NativeRoomState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if T is not a RoomEvent; every other event kind is
        // dropped.
        when (val event = value as RoomEvent) {
            is RoomEvent.Reconnecting -> downstream.emit(NativeRoomState.RECONNECTING)
            is RoomEvent.Reconnected -> downstream.emit(NativeRoomState.RECONNECTED)
            is RoomEvent.Disconnected ->
                downstream.emit(NativeRoomState.DISCONNECTED(event.reason))
            else -> Unit
        }
    }
}
