/*
 * Feeds one long-poll result for a leg into PhoneV2ServerEnds.poll. The given JSON is returned as
 * the request, and stillCurrent only lets reports through while this same leg is registered under
 * serverId, the enrollment epoch and authorization are unchanged, and the conversation is still in
 * an active phase. Ends are stored on the leg and reported by origin.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject
import expo.modules.callkittelecom.conversations.ConversationEnds

/** Watches the server state of a leg and reports its end, connection or failure. */
internal class PollEnds(
  private val entry: Map<String, Any?>?,
  private val leg: PhoneV2Calls.Leg,
  private val serverId: String,
  private val epoch: Long,
  private val authorization: String,
) : suspend (JsonObject) -> Unit {
  /**
   * A missing entry or status yields an empty phase string.
   */
  override suspend fun invoke(poll: JsonObject) {
    PhoneV2ServerEnds.poll(
      phase = (entry?.get("status") as? String).orEmpty(),
      callId = leg.callId,
      generation = leg.generation,
      request = { poll },
      stillCurrent = {
        PhoneV2Calls.legs[serverId] === leg &&
          PhoneV2Enrollment.epoch == epoch &&
          leg.control.authorization == authorization &&
          PhoneV2Calls.conversation(serverId)?.get("status") in PhoneV2ServerEnds.activePhases
      },
      report = { end ->
        leg.serverEnd = end
        when (leg.origin) {
          PhoneV2Calls.Origin.START -> PhoneV2Calls.engine.report(
            leg.id,
            mapOf("type" to "ended", "reason" to end.reason),
          )
          PhoneV2Calls.Origin.PUSH -> ConversationEnds.report(
            PhoneV2Calls.application,
            leg.serverId,
            end.reason,
          )
        }
      },
      reportConnected = {
        if (leg.origin == PhoneV2Calls.Origin.START && !leg.serverAnswered) {
          // Setting serverAnswered after reporting makes later polls skip a repeat connected
          // report.
          PhoneV2Calls.engine.report(leg.id, mapOf("type" to "connected"))
          leg.serverAnswered = true
        }
      },
      reportFailure = { leg.serverFailure = it },
    )
  }
}
