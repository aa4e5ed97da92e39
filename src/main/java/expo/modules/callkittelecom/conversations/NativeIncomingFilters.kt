package expo.modules.callkittelecom.conversations

/**
 * evaluate is volatile so a hook set on one thread is seen by others.
 */
internal object NativeIncomingFilters {
    /** Optional filter hook for incoming calls; unset by default. */
    @Volatile var evaluate: (suspend (Map<String, Any?>) -> NativeIncomingFilter?)? = null
}
