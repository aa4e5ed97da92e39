/*
 * Waits for the call's ready result, then restores its video receiver with it.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun ConversationEngine.restoreVideoReceiverWhenReady(call: ConversationEngine.Call) {
    restoreVideoReceiver(call, call.ready.await())
}
