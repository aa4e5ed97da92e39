/*
 * Reports a preparation failure to an open controller, and first emits a signal when the payload
 * carries a string serverCallId.
 */
package expo.modules.callkittelecom.conversations

internal class PrepareDiagnosticNotifier(
  private val controller: NativeMediaController,
  private val failure: NativePrewarmFailure
) {
  fun run() {
    if (!controller.closed) {
      // While an answer is being prepared, the failure is reported as a non-timeout answer failure
      // at the PREPARE stage; otherwise it is reported as a prewarm failure.
      if (controller.preparingAnswer) {
        val answerFailure = NativeAnswerFailure(NativeAnswerStage.PREPARE, false)
        (controller.payload["serverCallId"] as? String)?.let { serverCallId ->
          NativeMediaSignals.emit(serverCallId, NativeMediaStage.ANSWER_FAILED, measurements = mapOf("phase" to 1L, "timeout" to 0L))
        }
        controller.diagnostic(NativeMediaDiagnostic.Answer(answerFailure))
      } else {
        (controller.payload["serverCallId"] as? String)?.let { serverCallId ->
          NativeMediaSignals.emit(serverCallId, NativeMediaStage.PREWARM_FAILED, prewarmFailure = failure)
        }
        controller.diagnostic(NativeMediaDiagnostic.Prewarm(failure))
      }
    }
  }
}
