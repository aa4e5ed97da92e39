/*
 * Marks the session's current publication muted, doing nothing when there is none.
 */
package expo.modules.callkittelecom.conversations

private suspend fun muteMicrophonePublication(session: LiveKitNativeSession) {
    session.publication?.muted = true
}
