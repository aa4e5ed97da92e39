/*
 * Waits on lifetime.join(), suspending the caller until that call returns.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun NativeMediaController.joinLifetime() {
  lifetime.join()
}
