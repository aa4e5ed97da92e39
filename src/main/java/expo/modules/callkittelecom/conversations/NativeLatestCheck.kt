/*
 * Deferred predicate that captures an action, its receipt and a call, and evaluates nativeLatest
 * anew on each invocation.
 */
package expo.modules.callkittelecom.conversations

internal class NativeLatestCheck(
  private val action: NativePerformedAction,
  private val receipt: NativeActionReceipt,
  private val current: ConversationEngine.Call,
) : () -> Boolean {
  override fun invoke() = ConversationEngine.nativeLatest(action, receipt, current)
}
