/*
 * Compares the stored enrollment with the current account, device and endpoint, and reports only
 * the first difference, checked in that order. A missing record is UNREADABLE when storage held
 * something that could not be read, and FIRST otherwise. Of all the changes, only an account
 * change revokes push.
 */
package app.phone.nativebridge

import java.net.URI

/** Decides how stored enrollment differs from the current account, device and endpoint. */
object PhoneOwnerBinding {
  enum class Change {
    NONE,
    FIRST,
    ACCOUNT,
    DEVICE,
    ENDPOINT,
    UNREADABLE
  }

  fun canonicalEndpoint(value: String): String {
    val trimmed = value.trim()
    // Text that does not parse, or that has no host or scheme, is compared trimmed but otherwise
    // unchanged.
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return trimmed
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase() ?: return trimmed
    if (scheme == null) return trimmed
    val defaultPort = scheme == "https" && uri.port == 443 || scheme == "http" && uri.port == 80
    val port = if (uri.port == -1 || defaultPort) "" else ":${uri.port}"
    return "$scheme://$host$port${uri.rawPath.orEmpty()}"
  }

  fun change(
      previous: PhoneDeviceEnrollmentStore.Record?,
      storedButUnreadable: Boolean,
      accountId: String,
      deviceId: String,
      endpoint: String
  ): Change =
      when {
        previous == null && storedButUnreadable -> Change.UNREADABLE
        previous == null -> Change.FIRST
        previous.accountId != accountId -> Change.ACCOUNT
        previous.deviceId != deviceId -> Change.DEVICE
        canonicalEndpoint(previous.endpoint) != canonicalEndpoint(endpoint) -> Change.ENDPOINT
        else -> Change.NONE
      }

  fun revokesPush(change: Change): Boolean = change == Change.ACCOUNT
}
