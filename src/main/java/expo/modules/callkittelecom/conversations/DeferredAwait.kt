/*
 * Suspends until the wrapped deferred completes, and throws if it was cancelled instead.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CompletableDeferred

class DeferredAwait(private val deferred: CompletableDeferred<Unit>) {
    suspend operator fun invoke() { deferred.await() }
}
