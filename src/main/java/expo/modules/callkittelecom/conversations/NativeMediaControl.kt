/*
 * Contract for controlling a call's media session. Answering, resuming and unmuting take a suspend
 * audioReady callback, while pausing and muting suspend themselves.
 */
package expo.modules.callkittelecom.conversations

internal interface NativeMediaControl {
    val hasSession: Boolean
    fun prewarm()
    /** Closes the replaced control, if any, before prewarming this one. */
    fun prewarmForAnswer(previous: NativeMediaControl? = null) {
        // The old control is closed with reason "replaced" before the new prewarm starts.
        previous?.close("replaced")
        prewarm()
    }
    fun isPrewarmed(): Boolean
    fun answered(audioReady: suspend () -> Unit)
    fun resume(audioReady: suspend () -> Unit)
    suspend fun pause()
    suspend fun mute()
    fun unmute(audioReady: suspend () -> Unit)
    /** Plays DTMF digits; unsupported unless overridden. */
    suspend fun playTones(digits: String) { error("unsupported") }
    /**
     * The default returns at once when there is nothing to wait for.
     */
    suspend fun awaitClosed() {}
    fun setDesiredMuted(muted: Boolean)
    fun clearMute()
    fun setDiagnosticListener(listener: (NativeMediaDiagnostic) -> Unit) {}
    fun close(reason: String?)
}
