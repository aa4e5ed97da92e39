/*
 * Passes the conversation id to platform cleanup for reconciliation.
 */
package app.phone.nativebridge

internal suspend fun retireAfterUncertainEnd(id: String) { PhoneV2Calls.platformCleanup.reconcile(id) }
