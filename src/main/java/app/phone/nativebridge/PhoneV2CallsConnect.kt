package app.phone.nativebridge

import android.content.Context
import expo.modules.kotlin.Promise
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Start an outgoing call: register a pending leg, start monitoring it and
 * hand the call to the conversation engine.
 *
 * Any failure tears down the pending leg.
 */
internal suspend fun connect(
    values: Map<String, Any?>,
    context: Context,
    promise: Promise,
) {
    var localCallId: String? = null
    try {
        withContext(Dispatchers.IO) { PhoneCallerCardCache.preload(context) }
        val connection = PhoneRoomConnection.parse(values)
        val enrollment = PhoneV2Enrollment.load(context)
            ?: throw IllegalStateException("Enroll this device before calling.")
        if (!enrollment.hasCredential) {
            throw IllegalStateException("Check failed.")
        }
        if (PhoneV2Calls.hasActiveCall()) {
            throw IllegalStateException("End your current call first.")
        }
        val id = UUID.randomUUID().toString().also { localCallId = it }
        PhoneV2Calls.pruneLegs()
        PhoneV2Calls.legs[id] = PhoneV2Calls.Leg(
            id = id,
            serverId = id,
            callId = connection.callId,
            generation = connection.generation,
            invitationId = connection.invitationId,
            resourceSubject = null,
            name = connection.displayName,
            number = connection.displayHandle,
            control = connection.controlRecord(context, enrollment),
            identity = connection.participantIdentity,
            direction = connection.direction,
            serverFirst = connection.endOnServerFirst,
            origin = PhoneV2Calls.Origin.START,
        )
        PhoneV2Calls.refreshPendingAdmission()
        PhoneVoicePreview.stop()
        PhoneV2Calls.monitor(id, connection.expiresAt)
        PhoneV2Calls.engine.start(
            mapOf(
                "id" to id,
                "to" to mapOf(
                    "id" to connection.callId,
                    "displayName" to connection.displayName.ifBlank {
                        connection.displayHandle.ifBlank { "Phone call" }
                    },
                    "phoneNumber" to connection.displayHandle,
                ),
                "video" to false,
            ),
        )
        PhoneV2Calls.legs[id]?.pending = false
        PhoneV2Calls.refreshPendingAdmission()
        promise.resolve(id)
    } catch (error: Exception) {
        localCallId?.let { id ->
            PhoneV2Calls.monitors.remove(id)?.cancel()
            PhoneV2Calls.legs.remove(id)
            PhoneV2Calls.refreshPendingAdmission()
        }
        promise.reject("CALL_FAILED", "Phone could not start the call.", error)
    }
}
