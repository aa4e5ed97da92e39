/*
 * Asks for the leg's call status with reconcileEnd set, bounded by the status timeout.
 */
package app.phone.nativebridge

import com.google.gson.JsonObject

internal suspend fun requestEndStatus(leg: PhoneV2Calls.Leg): JsonObject {
    val body = leg.fields() + ("reconcileEnd" to true)
    val status = PhoneNativeControl.request(
        leg.control,
        "call-status",
        body,
        timeoutMillis = PhoneV2EndRecovery.STATUS_TIMEOUT_MILLIS,
    )
    // A reply for another call or generation, or one lacking either field, fails.
    check(
        status["callId"]?.asString == leg.callId && status["generation"]?.asLong == leg.generation,
    ) { "Check failed." }
    return status
}
