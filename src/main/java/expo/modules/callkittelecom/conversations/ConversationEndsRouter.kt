package expo.modules.callkittelecom.conversations

// Turns a native call-end event into the [NativeCallEnded.reported] payload
// and hands it to the remote-end closure.
class ConversationEndsRouter(
    private val remoteEnd: (Map<String, Any?>) -> Unit,
) {
    /**
     * Passes both strings through unchanged; empty or repeated ends are not filtered here.
     */
    fun report(serverCallId: String, reason: String) {
        remoteEnd(NativeCallEnded.reported(serverCallId, reason))
    }
}
