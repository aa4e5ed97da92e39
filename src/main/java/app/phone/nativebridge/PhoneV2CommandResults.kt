/*
 * Turns a conversation command outcome into success or a PhoneNativeException: Refused throws with
 * code "refused", and Failed throws with its own code value.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationCommandOutcome

internal fun ConversationCommandOutcome.requirePerformed() {
	when (this) {
		is ConversationCommandOutcome.Performed -> Unit
		is ConversationCommandOutcome.Refused -> throw PhoneNativeException("refused", reason)
		is ConversationCommandOutcome.Failed -> throw PhoneNativeException(code.value, message)
	}
}
