/*
 * Reads and requests media permissions through a MediaPermissionAccess and reports them as maps
 * keyed by each MediaKind's value. request runs under a mutex, checks foreground state before
 * reading and again before prompting, then reads again. readiness lists the kinds a conversation
 * needs but lacks.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaPermissions(private val access: MediaPermissionAccess) {
    // Serializes permission requests.
    private val requests = Mutex()

    suspend fun get(): Map<String, Map<String, Any>> = wire(access.read())

    suspend fun request(kinds: List<String>): Map<String, Map<String, Any>> = requests.withLock {
        requireForeground()
        // distinct drops repeated kinds, so asking for the microphone twice prompts for it once.
        val parsed = kinds.map(MediaKind::parse).distinct()
        val current = access.read()
        // Only ask for kinds that are not granted yet and can still be asked for.
        val needed = parsed.filter { current.getValue(it).let { status -> !status.granted && status.canAskAgain } }
        if (needed.isNotEmpty()) {
            // Checked again just before prompting, since foreground state can change after the
            // first check.
            requireForeground()
            access.request(needed)
        }
        // Re-read to report the state after the request.
        wire(access.read())
    }

    suspend fun readiness(id: String, isVideo: (String) -> Boolean?): Map<String, List<String>> {
        val video = isVideo(id) ?: throw ConversationFailure("unknown_conversation")
        // Video conversations need every MediaKind, and any other conversation needs only the
        // microphone.
        val required = if (video) MediaKind.entries else listOf(MediaKind.MICROPHONE)
        val current = access.read()
        val missing = required.filter { !current.getValue(it).granted }
        return mapOf(
            "required" to required.map { it.value },
            "missing" to missing.map { it.value }
        )
    }

    private fun requireForeground() {
        if (!access.isForeground) {
            throw ConversationFailure("not_foreground")
        }
    }

    /**
     * getValue throws if the access result lacks any MediaKind, so read must return an entry for
     * each kind.
     */
    private fun wire(wire: Map<MediaKind, MediaPermissionResponse>): Map<String, Map<String, Any>> =
        MediaKind.entries.associate { it.value to wire.getValue(it).wire() }
}
