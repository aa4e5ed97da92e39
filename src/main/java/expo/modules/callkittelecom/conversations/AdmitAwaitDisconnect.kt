package expo.modules.callkittelecom.conversations

/**
 * Awaits completion of the call's disconnect.
 */
internal class AdmitAwaitDisconnect(private val call: ConversationEngine.Call) {
    suspend operator fun invoke() {
        // Gives callers a suspend point that resumes once disconnect completes.
        call.disconnect.awaitCompletion()
    }
}
