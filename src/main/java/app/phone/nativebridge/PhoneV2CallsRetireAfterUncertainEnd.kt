package app.phone.nativebridge

/**
 * Delegates entirely to platform cleanup reconciliation for this id.
 */
private suspend fun retireAfterUncertainEnd(id: String) { PhoneV2Calls.platformCleanup.reconcile(id) }
