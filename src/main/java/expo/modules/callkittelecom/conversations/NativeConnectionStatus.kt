/*
 * Derives the status label and audio permission for a call from its direction, hold state,
 * reconnect state and whether connection was reported.
 */
package expo.modules.callkittelecom.conversations

class NativeConnectionStatus(
    private val direction: NativeCallDirection = NativeCallDirection.INCOMING,
) {
    private var reconnecting = false
    private var reportedConnected = false
    val connectsOnMedia: Boolean
        get() = direction == NativeCallDirection.INCOMING

    suspend fun reportConnected(activate: suspend () -> Unit) {
        activate()
        // Set only after activate returns, so if activate throws, an outgoing call keeps reading
        // "connecting".
        reportedConnected = true
    }

    fun canUseAudio(admitted: Boolean, active: Boolean, held: Boolean): Boolean =
        !held && (active || (direction == NativeCallDirection.OUTGOING && admitted))

    fun observe(connection: NativeMediaConnection): Boolean {
        val isReconnecting = connection == NativeMediaConnection.RECONNECTING
        // Returns true only on entering or leaving RECONNECTING, e.g. RECONNECTED twice reports no
        // change.
        val changed = isReconnecting != reconnecting
        reconnecting = isReconnecting
        return changed
    }

    /**
     * Order decides ties: held wins, then an unreported outgoing call shows "connecting" even
     * while reconnecting.
     */
    fun connected(held: Boolean): String = when {
        held -> "held"
        !connectsOnMedia && !reportedConnected -> "connecting"
        reconnecting -> "reconnecting"
        else -> "connected"
    }
}

/**
 * Only the two reconnect stages map to a value; every other stage yields null.
 */
fun NativeMediaStage.connection(): NativeMediaConnection? = when (this) {
    NativeMediaStage.RECONNECTING -> NativeMediaConnection.RECONNECTING
    NativeMediaStage.RECONNECTED -> NativeMediaConnection.RECONNECTED
    else -> null
}
