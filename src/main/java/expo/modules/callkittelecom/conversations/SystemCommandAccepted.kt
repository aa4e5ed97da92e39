/*
 * Runs a system command through commandOutcome for the id and ending flag, recording any exception
 * in failure.
 */
package expo.modules.callkittelecom.conversations

import kotlin.jvm.internal.Ref

internal suspend fun ConversationEngine.systemCommandAccepted(
    id: String,
    ending: Boolean,
    command: suspend () -> Unit,
    failure: Ref.ObjectRef<Exception>,
): ConversationCommandOutcome = commandOutcome(id, ending) {
    commandWithFailureCapture(command, failure)
}
