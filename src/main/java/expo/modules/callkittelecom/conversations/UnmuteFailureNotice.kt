/*
 * Reports a failure through failed() unless the controller is already closed.
 */
package expo.modules.callkittelecom.conversations

internal fun NativeMediaController.unmuteFailureNotice() {
  if (closed) return
  failed()
}
