/*
 * Reports a failure through failed() unless the controller is already closed.
 */
package expo.modules.callkittelecom.conversations

internal fun NativeMediaController.resumeFailureNotice() {
  if (closed) return
  failed()
}
