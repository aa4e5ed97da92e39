package expo.modules.callkittelecom.conversations

import java.net.URI

/** Rejects URLs that are not wss (or ws when debuggable), have no host, or carry user info. */
internal fun requireNativeMediaUrl(url: String, debuggable: Boolean) {
    val parsed = try {
        URI(url)
    } catch (e: Exception) {
        // Any parse failure is reported with the same message as a failed check below.
        throw IllegalArgumentException("invalid_arguments")
    }
    val scheme = parsed.scheme
    // The scheme comparison is case-sensitive, so "WSS" is rejected. Plain ws is accepted only
    // when debuggable is true.
    val valid = (scheme == "wss" || (debuggable && scheme == "ws")) &&
        parsed.host != null &&
        parsed.userInfo == null
    require(valid) { "invalid_arguments" }
}
