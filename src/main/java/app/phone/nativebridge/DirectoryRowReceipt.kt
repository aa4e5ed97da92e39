/*
 * Converts a row-delivery receipt to and from a plain map. fields() writes transport version 1 and
 * protocol version 2 beside the token, context and count. decode reverses this and returns null on
 * any mismatch, so callers get either a fully checked receipt or nothing.
 */
package app.phone.nativebridge

/**
 * Receipt for a delivered batch of directory rows, identified by a UUID [token]
 * and tied to the [context] it was accepted in.
 */
internal data class DirectoryRowReceipt(
    val token: String,
    val context: DirectoryContext,
    val rowCount: Int,
) {
    fun fields(): Map<String, Any> = mapOf(
        "transportVersion" to 1,
        "token" to token,
        "protocolVersion" to 2,
        "scope" to context.scope,
        "activationEpoch" to context.activationEpoch,
        "acceptedSequence" to context.acceptedSequence,
        "rowCount" to rowCount,
    )

    companion object {
        // Accepts only protocol version 2, non-empty scope and epoch strings and an integer
        // accepted sequence; a map with scope "" yields null.
        fun context(raw: Map<String, Any?>): DirectoryContext? {
            val protocol = PhoneDirectorySession.safeInteger(raw["protocolVersion"])
            if (protocol != 2L) return null
            val scope = raw["scope"] as? String ?: return null
            val epoch = raw["activationEpoch"] as? String ?: return null
            val accepted = PhoneDirectorySession.safeInteger(raw["acceptedSequence"]) ?: return null
            if (scope.isEmpty() || epoch.isEmpty()) return null
            return DirectoryContext(2, scope, epoch, accepted)
        }

        fun decode(raw: Map<String, Any?>): DirectoryRowReceipt? {
            val version = PhoneDirectorySession.safeInteger(raw["transportVersion"])
            if (version != 1L) return null
            val token = raw["token"] as? String ?: return null
            // Token must be canonical 8-4-4-4-12 hex in either case; braces or missing dashes are
            // rejected.
            if (!token.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
                return null
            }
            val context = context(raw) ?: return null
            // Counts above Int.MAX_VALUE are rejected instead of being truncated by toInt.
            val count = PhoneDirectorySession.safeInteger(raw["rowCount"])?.takeIf {
                it <= Int.MAX_VALUE.toLong()
            } ?: return null
            return DirectoryRowReceipt(token, context, count.toInt())
        }
    }
}
