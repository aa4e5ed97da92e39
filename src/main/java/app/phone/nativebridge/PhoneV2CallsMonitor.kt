/*
 * Polls the server conversation for one call leg until the loop breaks. On each pass it fetches
 * the conversation; once one arrives, the leg is marked joined. The loop stops when the status is
 * "ended", when the conversation vanishes after joining, when the leg is gone, or when expiry
 * passes before any join. While the call rings unanswered, it asks for the invitation status and
 * reports an ended conversation if the server says to dismiss it and it is still pending. The
 * leg's serverWatch picks the pause before the next pass, and the monitor entry is removed on
 * exit.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationEnds
import kotlinx.coroutines.delay

internal suspend fun monitorCall(serverId: String, expiry: Long) {
    var joined = false
    while (true) {
        val body = PhoneV2Calls.conversation(serverId)
        // The first body copies its id onto the leg and clears pending; joined then stays true for
        // every later pass.
        if (body != null) { PhoneV2Calls.legs[serverId]?.id = body["id"] as String; PhoneV2Calls.legs[serverId]?.pending = false; PhoneV2Calls.refreshPendingAdmission(); joined = true }
        // A conversation that disappears after it was joined counts as ended.
        val ended = body?.get("status") == "ended" || (joined && body == null)
        // A leg removed elsewhere ends monitoring silently.
        val leg = PhoneV2Calls.legs[serverId] ?: break
        if (ended) { if (leg.invitationId != null) PhoneV2Calls.rememberInvitation(leg.serverId); PhoneVoiceEvents.changed(); break }
        // Expiry is compared with wall-clock milliseconds and only applies before the first join.
        if (!joined && System.currentTimeMillis() > expiry) { PhoneV2Calls.legs.remove(serverId); PhoneV2Calls.refreshPendingAdmission(); break }
        if (body?.get("status") == "ringing" && leg.answerNanos == null) {
            val invitation = PhonePendingInvitation(
                serverId,
                PhoneV2Enrollment.epoch,
                leg.control.authorization ?: "",
                leg.callId,
                leg.generation,
                leg.invitationId ?: error("Required value was null."),
            )
            // Ask the server whether the ringing invitation is still pending; dismiss it locally if not.
            val status = runCatching { PhoneNativeControl.request(leg.control, "invitation-status", leg.fields(), timeoutMillis = 1_500) }.getOrNull()
            if (status != null && invitation.shouldDismiss(status) && stillPending(invitation, serverId, leg)) {
                PhoneV2Calls.rememberInvitation(leg.serverId)
                val reason = PhoneV2Wire.endedReason(status.get("status")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString)
                ConversationEnds.report(PhoneV2Calls.application, leg.serverId, reason)
            }
        }
        val epoch = PhoneV2Enrollment.epoch
        val authorization = leg.control.authorization
        // A pause of zero or less starts the next pass at once.
        val pause = leg.serverWatch.read(
            (body?.get("status") as? String).orEmpty(),
            CallStatusWait(leg),
            PollEnds(body, leg, serverId, epoch, authorization.orEmpty()),
        )
        PhoneVoiceEvents.changed()
        if (pause > 0) delay(pause)
    }
    PhoneV2Calls.monitors.remove(serverId)
}

private fun stillPending(invitation: PhonePendingInvitation, id: String, leg: PhoneV2Calls.Leg): Boolean {
    val accepted = PhoneV2Calls.conversation(id)?.let { id }
    // Passes "incoming" only while a fresh fetch still shows ringing.
    return invitation.isCurrent(accepted, PhoneV2Enrollment.epoch, leg.control.authorization, if (PhoneV2Calls.conversation(id)?.get("status") == "ringing") "incoming" else "ended", leg.answerNanos != null)
}
