/*
 * Closes the session's audio hooks, doing nothing when none are set.
 */
package expo.modules.callkittelecom.conversations

internal fun LiveKitNativeSession.closeAudioHooks() {
    audioHooks?.close()
}
