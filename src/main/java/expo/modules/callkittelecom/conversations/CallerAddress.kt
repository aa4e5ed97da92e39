/*
 * Picks a caller URI from a member map by first match: the `NativeCaller` parse, then a non-blank
 * `phoneNumber` (tel), `email` (mailto) or `id` (voip, scoped by package name); otherwise null.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import android.net.Uri

internal fun callerAddress(context: Context, member: Map<*, *>?): Uri? {
  member?.let(NativeCaller::parse)?.let { return it.address() }
  (member?.get("phoneNumber") as? String)?.takeIf(String::isNotBlank)?.let {
    return Uri.fromParts("tel", it, null)
  }
  (member?.get("email") as? String)?.takeIf(String::isNotBlank)?.let {
    return Uri.fromParts("mailto", it, null)
  }
  (member?.get("id") as? String)?.takeIf(String::isNotBlank)?.let {
    return Uri.fromParts("voip", "${context.packageName}/$it", null)
  }
  return null
}
