/*
 * Abstracts reading and requesting per-kind media permissions, plus a foreground flag.
 */
package expo.modules.callkittelecom.conversations

interface MediaPermissionAccess {
    suspend fun read(): Map<MediaKind, MediaPermissionResponse>
    val isForeground: Boolean
    suspend fun request(kinds: List<MediaKind>)
}
