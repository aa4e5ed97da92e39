package expo.modules.callkittelecom.conversations

/** Terminal result for a bounded core-call removal attempt. */
enum class CoreDisconnectOutcome {
  REMOVED,
  /**
   * The deadline elapsed before any attempt reported removal.
   */
  DEADLINE_EXPIRED,
}
