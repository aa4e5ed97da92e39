/*
 * Suspends the caller until the given deferred completes, rethrowing its failure if it fails.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Deferred

private suspend fun awaitMicrophoneReady(ready: Deferred<Unit>) {
    ready.await()
}
