/*
 * Turns app-side conversation commands (answer, decline, end, hold, mute, tones) into work on a
 * shared ConversationEngine. Every command runs on one object-wide coroutine scope on the main
 * dispatcher and fetches the engine from the application context each time. Plain commands are
 * fire-and-forget and drop failures. The WithOutcome variants wrap the action in
 * engine.commandOutcome and suspend until its result comes back. Separately, systemOutcomes
 * exposes the flow held by systemCommandOutcomes.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object ConversationControls {
    /**
     * SupervisorJob keeps one failing command from cancelling the scope or its other commands, and
     * Main.immediate starts work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val systemCommandOutcomes = SystemCommandOutcomes()

    @JvmStatic
    val systemOutcomes: SharedFlow<SystemCommandOutcome>
        get() = systemCommandOutcomes.flow

    @JvmStatic
    fun answer(context: Context, conversationId: String) = perform(context) { it.join(conversationId, NativeActionOrigin.APP) }

    @JvmStatic
    fun decline(context: Context, conversationId: String) = end(context, conversationId)

    @JvmStatic
    fun end(context: Context, conversationId: String) = perform(context) { it.end(conversationId, NativeActionOrigin.APP) }

    @JvmStatic
    fun playTones(context: Context, conversationId: String, digits: String) = perform(context) { it.tones(conversationId, digits) }

    @JvmStatic
    suspend fun answerWithOutcome(context: Context, conversationId: String): ConversationCommandOutcome = outcome(context, conversationId) {
        it.join(conversationId, NativeActionOrigin.APP)
    }

    @JvmStatic
    suspend fun endWithOutcome(context: Context, conversationId: String): ConversationCommandOutcome = outcome(context, conversationId, isEnd = true) {
        it.end(conversationId, NativeActionOrigin.APP)
    }

    @JvmStatic
    suspend fun declineWithOutcome(context: Context, conversationId: String): ConversationCommandOutcome = endWithOutcome(context, conversationId)

    @JvmStatic
    suspend fun setHeldWithOutcome(context: Context, conversationId: String, held: Boolean): ConversationCommandOutcome = outcome(context, conversationId) {
        it.hold(conversationId, held, NativeActionOrigin.APP)
    }

    @JvmStatic
    suspend fun setMutedWithOutcome(context: Context, conversationId: String, muted: Boolean): ConversationCommandOutcome = outcome(context, conversationId) {
        it.mute(conversationId, muted, NativeActionOrigin.APP)
    }

    @JvmStatic
    suspend fun playTonesWithOutcome(context: Context, conversationId: String, digits: String): ConversationCommandOutcome = outcome(context, conversationId) {
        it.tones(conversationId, digits)
    }

    private suspend fun outcome(context: Context, conversationId: String, isEnd: Boolean = false, action: suspend (ConversationEngine) -> Unit): ConversationCommandOutcome {
        // The coroutine captures only the application context, never the caller's Context, which
        // may be an Activity.
        val appContext = context.applicationContext
        return scope.async {
            val engine = ConversationEngine.get(appContext)
            engine.commandOutcome(conversationId, isEnd) { action(engine) }
        }.awaitCommandOutcome()
    }

    private fun perform(context: Context, action: suspend (ConversationEngine) -> Unit) {
        val appContext = context.applicationContext
        scope.launch {
            try {
                action(ConversationEngine.get(appContext))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // Fire-and-forget commands ignore failures
            }
        }
    }
}
