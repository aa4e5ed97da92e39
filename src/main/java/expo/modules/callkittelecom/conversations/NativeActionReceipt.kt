/*
 * Tracks one native call action for a conversation, from the decision to accept or refuse it
 * through to carrying it out. decide asks the runner only once and caches the answer in a
 * deferred, so concurrent callers share it. A refusal is stored and read through rejection().
 * performWhile runs the effect at most once, then publishes a snapshot and emits an
 * actionPerformed event unless the coroutine was cancelled or the receipt is no longer current.
 * retain and release keep a user count, and completeFromRemote signals that an End action already
 * finished remotely.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class NativeActionReceipt(
    private val conversationId: String,
    private val origin: NativeActionOrigin,
    private val action: NativePerformedAction,
    private val serverCallId: String? = null,
    private val decline: Boolean = false,
    val controlRevision: Long = 0,
) {
    /**
     * Completed only by completeFromRemote, and handed to the runner only for End actions.
     */
    private val remoteCompletion = CompletableDeferred<Unit>()
    /**
     * Set before the effect runs, so a second perform returns at once even if the first threw or
     * was cancelled.
     */
    private var claimed = false
    /**
     * Reference count. release returns what remains, and releasing at zero fails the check.
     */
    private var users = 0
    /**
     * Once set, replaces origin in the emitted event only; conversationAction still sends the
     * constructor origin.
     */
    private var observedOrigin: NativeActionOrigin? = null
    private var decision: CompletableDeferred<ConversationActionResult?>? = null
    private var rejection: ConversationFailure? = null

    val completedRemotely: Boolean
        get() = remoteCompletion.isCompleted

    /**
     * Throws IllegalStateException unless a previous decide got a Refuse result.
     */
    fun rejection(): ConversationFailure = checkNotNull(rejection)

    fun completeFromRemote() {
        // Non-End actions throw here. A repeated call on End does nothing, because the deferred is
        // already complete.
        check(action == NativePerformedAction.End)
        remoteCompletion.complete(Unit)
    }

    fun retain() { users += 1 }

    fun release(): Int {
        check(users > 0)
        users -= 1
        return users
    }

    fun observedFromSystem() {
        observedOrigin = NativeActionOrigin.SYSTEM
    }

    /**
     * End becomes Decline when decline is true. Start and Tones map to null, so decide skips the
     * runner for them.
     */
    internal val conversationAction: ConversationAction?
        get() = when (action) {
            NativePerformedAction.Answer -> ConversationAction.Answer(
                conversationId = conversationId,
                serverCallId = serverCallId,
                origin = origin.wireValue,
            )
            NativePerformedAction.End ->
                if (decline) {
                    ConversationAction.Decline(
                        conversationId = conversationId,
                        serverCallId = serverCallId,
                        origin = origin.wireValue,
                    )
                } else {
                    ConversationAction.End(
                        conversationId = conversationId,
                        serverCallId = serverCallId,
                        origin = origin.wireValue,
                    )
                }
            is NativePerformedAction.Hold -> ConversationAction.Hold(
                conversationId = conversationId,
                serverCallId = serverCallId,
                origin = origin.wireValue,
                held = action.held,
            )
            is NativePerformedAction.Mute -> ConversationAction.Mute(
                conversationId = conversationId,
                serverCallId = serverCallId,
                origin = origin.wireValue,
                muted = action.muted,
            )
            NativePerformedAction.Start,
            is NativePerformedAction.Tones -> null
        }

    suspend fun decide(
        runner: ConversationActionDecision,
    ): ConversationActionResult? {
        // Later callers wait for the decision taken by the first one.
        decision?.let { existing -> return existing.await() }
        // Stored before the suspending ask, so a caller arriving while it runs awaits this same
        // deferred.
        val created = CompletableDeferred<ConversationActionResult?>()
        decision = created
        try {
            val handler = ConversationActions.handler
            val action = conversationAction
            // With no handler registered or no mapped action, the result is null and no rejection
            // is recorded.
            val nativeDecision = if (handler == null || action == null) null
            else runner.ask(
                action = action,
                handler = handler,
                remoteCompletion = remoteCompletion.takeIf {
                    // this.action is the property, because the local action above shadows it.
                    this.action == NativePerformedAction.End
                },
            )
            val result = nativeDecision?.result
            if (result is ConversationActionResult.Refuse) {
                rejection = nativeDecision.rejection()
            }
            created.complete(result)
            return result
        } catch (error: Throwable) {
            // Waiting callers receive the same error instead of suspending forever. Later decide
            // calls rethrow it too.
            created.completeExceptionally(error)
            throw error
        }
    }

    suspend fun perform(
        effect: suspend () -> Unit,
        publishSnapshot: () -> Unit,
        emit: (String, Map<String, Any?>) -> Unit,
    ) {
        // Same as performWhile, with the receipt always treated as current.
        performWhile(
            stillCurrent = { true },
            effect = effect,
            publishSnapshot = publishSnapshot,
            emit = emit,
        )
    }

    suspend fun performWhile(
        stillCurrent: () -> Boolean,
        effect: suspend () -> Unit,
        publishSnapshot: () -> Unit,
        emit: (String, Map<String, Any?>) -> Unit,
    ) {
        if (claimed) return
        claimed = true
        effect()
        // If cancelled during the effect, this throws, so the effect stands but nothing is
        // published.
        currentCoroutineContext().ensureActive()
        // A stale receipt keeps the effect's outcome but publishes nothing.
        if (!stillCurrent()) return
        publishSnapshot()
        currentCoroutineContext().ensureActive()
        emit(
            "conversationEvent",
            mapOf(
                "type" to "actionPerformed",
                "payload" to mapOf(
                    "conversationId" to conversationId,
                    "origin" to (observedOrigin ?: origin).wireValue,
                    "action" to action.fields(),
                ),
            ),
        )
    }
}
