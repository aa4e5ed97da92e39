/*
 * Calls the suspending command once, directly; the receiver scope is never used.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.commandOutcome(command: suspend () -> Unit) {
  command()
}
