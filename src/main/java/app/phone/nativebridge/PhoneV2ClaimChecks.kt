/*
 * Validates claims by throwing PhoneV2ClaimRejected with a reason at the first mismatch.
 * enrollment checks presence, credential, account and device in that order and returns the record,
 * while grant compares a room connection's call id, generation and invitation id with the expected
 * ones.
 */
package app.phone.nativebridge

object PhoneV2ClaimChecks {
    fun enrollment(
        owner: PhoneDeviceEnrollmentStore.Record?,
        accountId: String,
        deviceId: String,
    ): PhoneDeviceEnrollmentStore.Record {
        // The order is fixed, so a null record reports ENROLLMENT_MISSING even when the ids would
        // also differ.
        if (owner == null) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.ENROLLMENT_MISSING)
        }
        if (!owner.hasCredential) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.ENROLLMENT_EXPIRED)
        }
        if (owner.accountId != accountId) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.ACCOUNT_MISMATCH)
        }
        if (owner.deviceId != deviceId) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.DEVICE_MISMATCH)
        }
        return owner
    }

    fun grant(
        grant: PhoneRoomConnection,
        callId: String,
        generation: Long,
        invitationId: String?,
    ) {
        if (grant.callId != callId) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.CALL_MISMATCH)
        }
        if (grant.generation != generation) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.GENERATION_MISMATCH)
        }
        // A null expected invitation only matches a null one, so a grant carrying an invitation
        // fails here.
        if (grant.invitationId != invitationId) {
            throw PhoneV2ClaimRejected(PhoneV2ClaimReason.INVITATION_MISMATCH)
        }
    }
}
