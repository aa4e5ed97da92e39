package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.PlatformCallReconcileOutcome

/**
 * Tracks call ids whose platform cleanup has not been confirmed; while any
 * remain, new calls are blocked.
 */
class PhoneV2PlatformCleanup(
  private val reconcileCall: suspend (String) -> PlatformCallReconcileOutcome,
  private val changed: () -> Unit,
) {
  private val remaining = mutableSetOf<String>()

  fun isRemaining(id: String?): Boolean = id in remaining

  /**
   * mutableSetOf keeps insertion order, so this is the earliest id still remaining, or null when
   * none remain.
   */
  fun remainingId(): String? = remaining.firstOrNull()

  /**
   * Any unconfirmed cleanup blocks new calls, even when the SDK reports no call.
   */
  fun blocksNewCall(sdkHasCall: Boolean, pendingAdmission: Boolean): Boolean =
    sdkHasCall || pendingAdmission || remaining.isNotEmpty()

  fun removalFailed(id: String) {
    remaining += id
    changed()
  }

  suspend fun reconcileAfterFailure(id: String) {
    // Only ids already marked remaining are reconciled. Other ids are ignored.
    if (isRemaining(id)) reconcile(id)
  }

  /**
   * Marks the call as remaining and keeps it so unless reconciliation reports
   * that it is no longer present.
   */
  suspend fun reconcile(id: String): PlatformCallReconcileOutcome {
    // The id is marked before suspending, so new calls stay blocked while reconciliation runs.
    remaining += id
    changed()
    return reconcileCall(id).also { outcome ->
      if (outcome != PlatformCallReconcileOutcome.STILL_REMAINING) {
        remaining -= id
      }
      changed()
    }
  }

  /**
   * The system was asked to end the call and removes it from the platform. Only a removal that
   * fails (removalFailed) leaves it remaining; until then the change is told to listeners.
   */
  @Suppress("UNUSED_PARAMETER")
  fun systemRequested(id: String) = changed()

  fun removed(id: String) {
    remaining -= id
    changed()
  }
}
