/*
 * Decides whether a media payload is used for a call. The selection, find and ignored callbacks
 * supply the current media choice, look up the call and report rejections. The payload is refused
 * when LIVEKIT isn't selected, or when the call is unknown, no longer live, already holds a
 * session, or is incoming but not ringing. Otherwise a copy goes to the call's supply callback,
 * with a route chosen by direction.
 */
package expo.modules.callkittelecom.conversations

class ConversationMediaRouter(
    private val selection: () -> AndroidNativeMedia,
    private val find: (String) -> Target?,
    private val ignored: (String, MediaProvisionIgnored) -> Unit,
) {
    fun provide(id: String, media: Map<String, Any?>) {
        if (selection() != AndroidNativeMedia.LIVEKIT) return ignored(id, MediaProvisionIgnored.DISABLED)
        val call = find(id)
        // The checks run in order, so the first match wins. For example, an incoming call that
        // isn't ringing but already has a session reports OWNED, not NOT_RINGING.
        val reason = when {
            call == null -> MediaProvisionIgnored.UNKNOWN
            !call.live -> MediaProvisionIgnored.TERMINAL
            call.hasSession -> MediaProvisionIgnored.OWNED
            (call.direction == NativeCallDirection.INCOMING) && !call.ringing -> MediaProvisionIgnored.NOT_RINGING
            else -> null
        }
        if (reason != null) return ignored(id, reason)
        // reason is null only when call is non-null, so the !! here never throws.
        call!!.supply(
            media.toMap(),
            if (call.direction == NativeCallDirection.OUTGOING) MediaProvisionRoute.OUTGOING else MediaProvisionRoute.ANSWER,
        )
    }

    class Target(
        val direction: NativeCallDirection,
        val live: Boolean,
        val ringing: Boolean,
        val hasSession: Boolean,
        val supply: (Map<String, Any?>, MediaProvisionRoute) -> Unit,
    )
}
