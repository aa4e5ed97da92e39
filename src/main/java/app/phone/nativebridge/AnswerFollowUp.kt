/*
 * Runs after an action on a leg has been handled. It remembers the leg's server id when the leg
 * came from an invitation. On a decline, it answers a matching ask-to-join live update with
 * notNow. It then ends the leg through either the end control or a detached request.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationAction

/** Follow-up once an action has been handled: answers a pending join request on decline and ends the leg. */
internal class AnswerFollowUp(private val leg: PhoneV2Calls.Leg) {
    suspend operator fun invoke(action: ConversationAction, serverAction: String) {
        if (leg.invitationId != null) PhoneV2Calls.rememberInvitation(leg.serverId)
        val declined = action is ConversationAction.Decline
        // The answered check and respondOnce keep the notNow reply from being sent twice for one
        // leg.
        if (declined && !leg.requestAnswer.answered) {
            PhoneLiveUpdate.current?.let { update ->
                if (update.asksToJoin && update.callId == leg.callId) {
                    leg.requestAnswer.respondOnce {
                        PhoneCallSurfaceInbox.enqueue(
                            PhoneV2Calls.application,
                            "notNow",
                            leg.callId,
                            update.requestId,
                        )
                        PhoneLiveUpdate.notNow(PhoneV2Calls.application, leg.callId, update.requestId)
                    }
                }
            }
        }
        // Only a non-declined action on a server-first leg sends the end control; a decline always
        // takes the detached request.
        if (!declined && leg.serverFirst) PhoneV2Calls.sendEndControl(leg, serverAction)
        else PhoneV2Calls.detachedRequest(leg, serverAction)
    }
}
