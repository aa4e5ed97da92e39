/*
 * Runs post and returns true on success. IllegalArgumentException and SecurityException map to a
 * refusal reason and return false, and any other exception propagates.
 */
package expo.modules.callkittelecom.conversations

internal fun postNotification(
  post: () -> Unit,
  refused: (NotificationPostRefusal) -> Unit,
): Boolean = try {
  post()
  true
} catch (_: IllegalArgumentException) {
  refused(NotificationPostRefusal.INVALID_NOTIFICATION)
  false
} catch (_: SecurityException) {
  refused(NotificationPostRefusal.PERMISSION_DENIED)
  false
}
