/*
 * Wraps either an answer failure or a prewarm failure in one closed type.
 */
package expo.modules.callkittelecom.conversations

sealed interface NativeMediaDiagnostic {
  data class Answer(val failure: NativeAnswerFailure) : NativeMediaDiagnostic
  data class Prewarm(val failure: NativePrewarmFailure) : NativeMediaDiagnostic
}
