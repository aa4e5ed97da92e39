/*
 * Asks the handler for a decision about one action within a time budget. The handler runs as a
 * separate IO job, and an optional remote completion can race it. Timeouts, handler errors and
 * cancellations all become refusals, and the handler job is cancelled once a decision exists. A
 * start signal goes out before the work and a response signal, carrying the outcome, goes out
 * after it.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decides an OS action by asking the JS handler within a time budget,
 * optionally racing a remote completion.
 */
internal class ConversationActionDecision(
    private val scope: CoroutineScope,
    private val signal: (NativeMediaStage, String?) -> Unit,
    private val budgetMillis: Long = CONVERSATION_ACTION_BUDGET_MILLIS,
    private val endBudgetMillis: Long = 2500L
) {
    suspend fun ask(
        action: ConversationAction,
        handler: ConversationActionHandler,
        remoteCompletion: Deferred<Unit>? = null
    ): NativeActionDecision {
        signal(NativeMediaStage.HANDLER_STARTED, null)
        // The handler runs on the IO dispatcher; its failures become refusals.
        val work = scope.async(Dispatchers.IO) {
            try {
                NativeActionDecision(handler.handle(action))
            } catch (error: TimeoutCancellationException) {
                timedOut()
            } catch (error: Exception) {
                handlerFailed()
            }
        }
        // End and Decline use endBudgetMillis (2500 ms by default); every other action uses
        // budgetMillis (3500 ms by default).
        val budget = when (action) {
            is ConversationAction.End, is ConversationAction.Decline -> endBudgetMillis
            else -> budgetMillis
        }
        val decision = try {
            // When the budget elapses, withTimeoutOrNull returns null, which the elvis turns into
            // a timed-out refusal.
            withTimeoutOrNull(budget) {
                // A remote completion that arrives first counts as a proceed decision.
                if (remoteCompletion == null) {
                    work.await()
                } else {
                    // select returns whichever finishes first, so a quick remote completion yields
                    // Proceed even if the handler would have refused.
                    select {
                        remoteCompletion.onAwait {
                            NativeActionDecision(ConversationActionResult.Proceed())
                        }
                        work.onAwait { it }
                    }
                }
            } ?: timedOut()
        } catch (error: CancellationException) {
            // If the caller's own coroutine was cancelled, this rethrows. Otherwise the
            // cancellation came from an awaited job, such as a cancelled remoteCompletion, and is
            // treated as a handler failure.
            coroutineContext.ensureActive()
            handlerFailed()
        } finally {
            // Runs on every path so the handler stops after a timeout or a remote win; if the job
            // has already completed, this has no effect.
            work.cancel()
        }
        // The response signal carries "proceed" or the refusal reason, for example
        // "handlerTimedOut".
        val responseStatus = when (val result = decision.result) {
            is ConversationActionResult.Proceed -> "proceed"
            is ConversationActionResult.Refuse -> result.reason
        }
        signal(NativeMediaStage.HANDLER_RESPONDED, responseStatus)
        return decision
    }

    private fun timedOut() = NativeActionDecision(
        ConversationActionResult.Refuse("handlerTimedOut"),
        failure = NativeActionDecision.Failure.TIMED_OUT
    )

    private fun handlerFailed() = NativeActionDecision(
        ConversationActionResult.Refuse("handlerFailed"),
        failure = NativeActionDecision.Failure.HANDLER_FAILED
    )
}
