/*
 * If answering failed and the controller is still open, records the failure as an answer
 * diagnostic, then marks the controller failed.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope

internal class AnswerFailedNotifier(
  private val controller: NativeMediaController,
  private val failure: NativeAnswerFailure
) {
  suspend operator fun CoroutineScope.invoke() {
    if (!controller.closed) {
      controller.diagnostic(NativeMediaDiagnostic.Answer(failure))
      controller.failed()
    }
  }
}
