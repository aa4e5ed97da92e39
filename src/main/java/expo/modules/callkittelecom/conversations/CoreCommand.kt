/*
 * Runs a command for a native action, cancelling any action except Mute after 4500 milliseconds.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.withTimeout

internal suspend fun coreCommand(action: NativePerformedAction, command: suspend () -> Unit) {
  when (action) {
    is NativePerformedAction.Mute -> command()
    else -> withTimeout(4500L) { command() }
  }
}
