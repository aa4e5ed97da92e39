/*
 * Hands a prewarm failure to the controller as a prewarm diagnostic, and skips it once the
 * controller is closed.
 */
package expo.modules.callkittelecom.conversations

internal class PrewarmDiagnosticNotifier(
  private val controller: NativeMediaController,
  private val failure: NativePrewarmFailure
) {
  fun run() {
    if (!controller.closed) {
      controller.diagnostic(NativeMediaDiagnostic.Prewarm(failure))
    }
  }
}
