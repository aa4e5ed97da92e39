/*
 * Waits for the core's disconnect outcome for a call, then releases its terminal and publishes. An
 * expired deadline first flags the call and signals the failure, and any outcome but REMOVED then
 * polls reconcile with backoff.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

internal suspend fun ConversationEngine.awaitCoreRemoval(
    call: ConversationEngine.Call,
    completion: Deferred<CoreDisconnectOutcome>,
) {
    val outcome = completion.await()
    if (outcome == CoreDisconnectOutcome.DEADLINE_EXPIRED) {
        call.removalDeadlineExpired = true
        val ended = call.state["ended"] as? Map<String, Any>
        ended?.withRemainingPlatformCall()?.let { updated ->
            if (updated !== ended) {
                call.state["ended"] = updated
                when {
                    // Still registered under its id: show it again as a pending terminal.
                    calls[call.reservation.id] === call -> {
                    call.visible = true
                    pendingTerminals[call.reservation.id] = call
                    publish()
                }
                // Gone, with its id not reused: publish it as a retired update.
                !call.removalIdReused && call.reservation.id !in calls -> {
                    retiredUpdates[call.reservation.id] = call
                    publish()
                }
                }
            }
        }
        signal(
            call,
            NativeMediaStage.PLATFORM_REMOVAL_FAILED,
            mapOf("attemptCount" to call.disconnect.attempts.toLong(), "lastCoreErrorCode" to call.disconnect.lastErrorCode.toLong()),
        )
    }
    call.job?.cancel()
    releaseTerminal(call.reservation.id, call)
    publish()
    if (outcome == CoreDisconnectOutcome.REMOVED) {
        removals.remove(call)
        return
    }
    // Keep reconciling with backoff until the core reports the call removed.
    var retryDelayIndex = 1
    while (true) {
        // Removal is checked before each wait, so an already-removed call completes without delay.
        if (call.disconnect.removed) {
            completeLateRemoval(call)
            return
        }
        delay(lateRemovalBackoffMillis(retryDelayIndex))
        // The index goes 1, 2, 3, 4 and then stays at 4.
        retryDelayIndex = minOf(retryDelayIndex + 1, 4)
        call.disconnect.reconcile()
    }
}
