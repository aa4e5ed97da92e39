package expo.modules.callkittelecom.conversations

import io.livekit.android.events.DisconnectReason

/**
 * Room lifecycle states that represent failure or reconnection, not recovery progress.
 */
internal sealed interface NativeRoomState {
	data object RECONNECTING : NativeRoomState
	data object RECONNECTED : NativeRoomState
	/**
	 * The reason is kept so observers can report and map it.
	 */
	data class DISCONNECTED(val reason: DisconnectReason) : NativeRoomState
}
