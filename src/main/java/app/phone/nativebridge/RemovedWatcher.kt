/*
 * Suspends while routing every platform call removal into RemovedCollector, until the flow ends or
 * the caller is cancelled.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationPlatformCalls

internal object RemovedWatcher {
    suspend fun watch() {
            ConversationPlatformCalls.removed.collect(RemovedCollector)
    }
}
