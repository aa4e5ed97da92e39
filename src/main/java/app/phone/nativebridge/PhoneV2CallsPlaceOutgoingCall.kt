/*
 * Starts an outgoing voice call: after checking enrollment and that no call is active, it
 * registers a pending leg under a fresh random id, asks the engine to start, then clears pending
 * and resolves with that id. Pending admission is refreshed each time the leg is added, cleared or
 * removed, and any failure rejects with CALL_FAILED.
 */
package app.phone.nativebridge

import android.content.Context

import expo.modules.kotlin.Promise

import java.util.UUID

internal suspend fun placeOutgoingCall(
    context: Context,
    display: Map<String, Any?>,
    promise: Promise,
) {
    var pendingId: String? = null
    try {
        val enrollment = PhoneV2Enrollment.load(context)
            ?: error("Enroll this device before calling.")
        // A loaded enrollment without a credential is rejected with the same message as an
        // existing active call.
        check(enrollment.hasCredential && !PhoneV2Calls.hasActiveCall()) {
            "End your current call first."
        }
        val phoneNumber = display["displayHandle"] as? String ?: error("Missing destination.")
        check(phoneNumber.isNotBlank()) { "Check failed." }
        // The random call id also serves as line id and local invite id of the outgoing leg.
        val callId = UUID.randomUUID().toString()
        // Set before the leg is stored, so the catch block knows which entry to remove; earlier
        // failures leave legs untouched.
        pendingId = callId
        PhoneV2Calls.pruneLegs()
        val leg = PhoneV2Calls.Leg(
            callId = callId,
            serverId = callId,
            id = callId,
            generation = 0L,
            invitationId = null,
            resourceSubject = null,
            name = display["displayName"] as? String ?: phoneNumber,
            number = phoneNumber,
            control = enrollment,
            pending = true,
            direction = "outgoing",
            // The server call is not known yet: the first connection provided fills it in.
            placementOnly = true,
            origin = PhoneV2Calls.Origin.START,
        )
        PhoneV2Calls.legs[callId] = leg
        PhoneV2Calls.refreshPendingAdmission()
        PhoneVoicePreview.stop()
        PhoneV2Calls.engine.start(
            mapOf(
                "id" to callId,
                "to" to mapOf(
                    "id" to callId,
                    "displayName" to leg.name,
                    "phoneNumber" to phoneNumber,
                ),
                "video" to false,
            )
        )
        // Cleared only after engine.start returns; if start throws, the leg is removed instead.
        leg.pending = false
        PhoneV2Calls.refreshPendingAdmission()
        PhoneVoiceEvents.changed()
        promise.resolve(callId)
    } catch (error: Exception) {
        // Any exception, from the enrollment load onward, lands here, and the leg is dropped only
        // once an id exists.
        pendingId?.let { id ->
            PhoneV2Calls.legs.remove(id)
            PhoneV2Calls.refreshPendingAdmission()
        }
        promise.reject("CALL_FAILED", "Phone could not start the call.", error)
    }
}
