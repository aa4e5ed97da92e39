/*
 * String constants naming native phone bridge failures: bad arguments, unavailable features,
 * missing calls, voice registration and connection states, call failure, microphone and call
 * notification denials, keypad, audio routing, incomplete owner and unavailable surface, each
 * usable as an error code.
 */
package app.phone.nativebridge

object PhoneNativeErrors {
    const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
    const val UNAVAILABLE = "UNAVAILABLE"
    const val NO_CALL = "NO_CALL"
    const val VOICE_REGISTERING = "VOICE_REGISTERING"
    const val VOICE_NOT_READY = "VOICE_NOT_READY"
    const val VOICE_BUSY = "VOICE_BUSY"
    const val VOICE_CONNECT = "VOICE_CONNECT"
    const val VOICE_DISCONNECTED = "VOICE_DISCONNECTED"
    const val CALL_FAILED = "CALL_FAILED"
    const val MICROPHONE_DENIED = "MICROPHONE_DENIED"
    const val CALL_NOTIFICATIONS_DENIED = "CALL_NOTIFICATIONS_DENIED"
    const val KEYPAD_UNAVAILABLE = "KEYPAD_UNAVAILABLE"
    const val AUDIO_ROUTE = "AUDIO_ROUTE"
    const val OWNER_INCOMPLETE = "OWNER_INCOMPLETE"
    const val SURFACE_UNAVAILABLE = "SURFACE_UNAVAILABLE"
}
