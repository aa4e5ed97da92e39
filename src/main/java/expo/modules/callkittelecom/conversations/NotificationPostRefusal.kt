/*
 * Reasons postNotification passes to its refused callback when posting fails.
 */
package expo.modules.callkittelecom.conversations

internal enum class NotificationPostRefusal {
  INVALID_NOTIFICATION,
  PERMISSION_DENIED,
}
