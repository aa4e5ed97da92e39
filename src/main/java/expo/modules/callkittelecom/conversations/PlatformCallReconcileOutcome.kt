/*
 * Results of reconciling a platform call: removed, still remaining, or no such call.
 */
package expo.modules.callkittelecom.conversations

enum class PlatformCallReconcileOutcome { REMOVED, STILL_REMAINING, NO_SUCH_CALL }
