/*
 * Answers a ringing leg by claiming it on the server. The stored owner record is read on the IO
 * dispatcher and checked against the leg's account and device. A claim request and a status query
 * are then both handed to PhoneV2ClaimRecovery.claim. The response is parsed and checked before
 * the leg's identity, server-first flag and control record are overwritten, and the media map is
 * returned. A participant identity seen in any matching payload is kept, so cleanupClaim can
 * release it when the claim is cancelled or fails; both failure paths rethrow.
 */
package app.phone.nativebridge

import android.util.Log
import com.google.gson.JsonObject
import expo.modules.callkittelecom.conversations.ConversationAction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Claims a ringing leg and activates the platform media owner. */
internal class AnswerClaim(
    private val leg: PhoneV2Calls.Leg,
    private val action: ConversationAction,
) {
    /**
     * On success, returns the map built by PhoneV2Wire.media from the parsed connection; on any
     * failure, cleans up the claim and rethrows.
     */
    suspend operator fun invoke(event: ConversationAction.Answer): Map<String, Any?> {
        // Holds the identity from the last matching payload, and stays null if none matched; it is
        // passed to cleanupClaim on either failure path.
        val claimed = AtomicReference<String?>(null)

        // Keeps the participant identity only when the payload belongs to this leg's call, generation and invitation.
        fun captureIdentity(json: JsonObject) {
            // Each field must match for the identity to be kept, and generation is compared as a
            // long, so a payload generation of 3 matches a leg generation of 3L; a leg whose
            // invitationId is null matches only a payload without one.
            if (json.get("callId")?.asString == leg.callId &&
                json.get("generation")?.let { it.asLong == leg.generation } == true &&
                json.get("invitationId")?.asString == leg.invitationId
            ) {
                claimed.set(json.get("participantIdentity")?.asString)
            }
        }

        return try {
            // The token store is read off the caller's thread, on the IO dispatcher.
            val stored = withContext(Dispatchers.IO) { PhoneTokenStore.readOwnerRecord() }
            // The owner returned here must agree with the account and device the leg is currently
            // controlled by, and it supplies every credential used below.
            val owner =
                PhoneV2ClaimChecks.enrollment(stored, leg.control.accountId, leg.control.deviceId)
            // The request lambda signs a claim with a fresh claim key for the owner's session, and
            // the reconcile lambda queries the call's status; both record the identity through
            // captureIdentity.
            val response = PhoneV2ClaimRecovery.claim(
                request = {
                    PhoneV2ClaimKeys.session(
                        accountId = owner.accountId,
                        deviceId = owner.deviceId,
                        generation = owner.generation,
                    ).withFreshClaimKey { key ->
                        PhoneConversationClaim.claim(
                            PhoneConversationClaim.Request(
                                PhoneConversationClaim.Args(
                                    owner.baseUrl,
                                    owner.accountId,
                                    owner.deviceId,
                                    owner.token,
                                    action.conversationId,
                                    owner.generation,
                                    leg.callId,
                                    leg.generation,
                                    leg.invitationId.orEmpty(),
                                    mediaTransportId = action.mediaAttemptId,
                                    mediaAttemptId = action.mediaAttemptId,
                                    mediaOwner = "takIos",
                                    inviteBeforeServerMissing =
                                    action.inviteBeforeServerMissing,
                                ),
                                key,
                            ),
                        )
                    }.also(::captureIdentity)
                },
                reconcile = {
                    PhoneConversationClaim.status(
                        owner.baseUrl,
                        owner.accountId,
                        owner.deviceId,
                        owner.token,
                        leg.callId,
                    )?.also(::captureIdentity)
                },
            )
            // Any parse error is turned into INVALID_RESPONSE, so the handler below logs that
            // reason instead of the parser's exception.
            val connection = try {
                PhoneRoomConnection.parse(response)
            } catch (_: Exception) {
                throw PhoneV2ClaimRejected(PhoneV2ClaimReason.INVALID_RESPONSE)
            }
            // The connection is checked against this leg's call, generation and invitation before
            // any leg field is changed.
            PhoneV2ClaimChecks.grant(connection, leg.callId, leg.generation, leg.invitationId)
            leg.identity = connection.participantIdentity
            leg.serverFirst = connection.endOnServerFirst
            // The control record is rebuilt from the new connection and the owner used for the
            // claim.
            leg.control = connection.controlRecord(PhoneV2Calls.application, owner)
            PhoneV2Wire.media(connection)
        } catch (error: CancellationException) {
            // Cancellation is cleaned up without a log line and rethrown, so the cancelling scope
            // still sees it.
            PhoneV2Calls.cleanupClaim(leg, claimed)
            throw error
        } catch (error: Exception) {
            // The log line carries the claim reason code, plus the HTTP status when the error is a
            // PhoneNativeControlFailure.
            Log.w(
                "PhoneV2Calls",
                "Answer claim refused: ${PhoneV2ClaimReason.from(error).code}" +
                        if (error is PhoneNativeControlFailure) "; HTTP ${error.status}" else "",
            )
            PhoneV2Calls.cleanupClaim(leg, claimed)
            throw error
        }
    }
}
