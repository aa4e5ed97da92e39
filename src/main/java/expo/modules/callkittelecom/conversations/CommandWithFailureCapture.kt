/*
 * Runs a command, storing any thrown Exception in the given reference before rethrowing it
 * unchanged.
 */
package expo.modules.callkittelecom.conversations

import kotlin.jvm.internal.Ref

internal suspend fun commandWithFailureCapture(
    command: suspend () -> Unit,
    failure: Ref.ObjectRef<Exception>,
) {
    try {
        command()
    } catch (error: Exception) {
        failure.element = error
        throw error
    }
}
