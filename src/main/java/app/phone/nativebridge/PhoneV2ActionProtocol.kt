/*
 * Translates conversation actions into server action strings, with null for hold and mute.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationAction

object PhoneV2ActionProtocol {
    fun serverAction(action: ConversationAction, mediaConnected: Boolean): String? =
        when (action) {
            is ConversationAction.Answer -> "claim"
            is ConversationAction.Decline -> "decline"
            is ConversationAction.End ->
                if (action.origin == "system" && mediaConnected) "hangup" else "leave"

            is ConversationAction.Hold,
            is ConversationAction.Mute,
            -> null
        }
}
