/*
 * Function object that delegates each attempt number to coreLateRemovalBackoffMillis.
 */
package expo.modules.callkittelecom.conversations

internal object LateRemovalBackoffMillis : (Int) -> Long {
  override fun invoke(attempt: Int) = coreLateRemovalBackoffMillis(attempt)
}
