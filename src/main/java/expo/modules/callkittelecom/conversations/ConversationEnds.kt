package expo.modules.callkittelecom.conversations

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Process-wide entry point for natively observed call ends; each report is
// routed through [ConversationEndsRouter] into [ConversationEngine.remoteEnd].
object ConversationEnds {

    // Process-lifetime scope: reports are fire-and-forget and nothing
    // ever cancels it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Reports that the call [serverCallId] ended for [reason], handing it to
     * the application's [ConversationEngine] on the main thread.
     */
    @JvmStatic
    fun report(context: Context, serverCallId: String, reason: String) {
        // Only the application context is kept, so a pending report never holds the caller's
        // Activity or Service.
        val app = context.applicationContext
        // Runs inline when already on the main thread; the SupervisorJob keeps one failing report
        // from cancelling later ones.
        scope.launch {
            val engine = ConversationEngine.get(app)
            ConversationEndsRouter(engine::remoteEnd).report(serverCallId, reason)
        }
    }
}
