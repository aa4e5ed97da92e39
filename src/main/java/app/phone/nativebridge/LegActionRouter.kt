/*
 * Finds the leg an SDK action targets, matching either its local conversation id or its server
 * call id. It then hands the action to PhoneV2ActionHandler along with the leg's connection check,
 * answer claim and follow-up.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationAction
import expo.modules.callkittelecom.conversations.ConversationActionResult

/** Routes public SDK actions to the matching leg. */
internal class LegActionRouter(private val action: ConversationAction) {
    suspend operator fun invoke(): ConversationActionResult {
        // The first leg that matches is used; when none matches, the action is refused as
        // claimLost, answered elsewhere.
        val activeLeg = PhoneV2Calls.legs.values.find {
            it.id == action.conversationId ||
                it.serverId == action.serverCallId
        } ?: return ConversationActionResult.Refuse("claimLost", "answeredElsewhere")
        // An End on a placement-only leg proceeds directly, with no claim and no follow-up.
        if (activeLeg.placementOnly && action is ConversationAction.End) {
            return ConversationActionResult.Proceed()
        }
        return PhoneV2ActionHandler(
            isConnected = { activeLeg.connected },
            claim = AnswerClaim(activeLeg, action)::invoke,
            followUp = AnswerFollowUp(activeLeg)::invoke,
        ).handle(action)
    }
}
