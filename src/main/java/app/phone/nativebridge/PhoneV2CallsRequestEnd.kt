/*
 * Sends the end action with the leg's fields, bounded by the end-request timeout.
 */
package app.phone.nativebridge

internal suspend fun requestEnd(leg: PhoneV2Calls.Leg, action: String) {
    PhoneNativeControl.request(
        leg.control,
        action,
        leg.fields(),
        timeoutMillis = PhoneV2EndRecovery.REQUEST_TIMEOUT_MILLIS,
    )
}
