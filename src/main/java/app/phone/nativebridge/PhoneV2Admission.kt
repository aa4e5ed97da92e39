/*
 * Decides whether an incoming call push is refused, checking in order expiry, a busy line,
 * enrollment validity, account and device match, and already finished calls; the first failing
 * check gives the refusal, and null admits the call.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.IncomingCallPush

internal object PhoneV2Admission {
    fun refusal(
        push: IncomingCallPush,
        now: Long,
        active: Boolean,
        enrollment: PhoneDeviceEnrollmentStore.Record?,
        finished: Set<String>,
    ): PhoneV2Refusal? =
        when {
            // A push without an expiry counts as expired.
            push.expiresAtMillis.let { expiresAt -> expiresAt == null || expiresAt <= now } ->
                PhoneV2Refusal.EXPIRED
            active -> PhoneV2Refusal.BUSY
            enrollment == null || enrollment.authorization.isNullOrBlank() ||
                enrollment.expiresAt <= now -> PhoneV2Refusal.ENROLLMENT
            enrollment.accountId != push.metadata["accountId"] ||
                enrollment.deviceId != push.metadata["deviceId"] -> PhoneV2Refusal.MISMATCH
            push.metadata["invitationId"] in finished || push.serverCallId in finished ->
                PhoneV2Refusal.FINISHED
            else -> null
        }
}
