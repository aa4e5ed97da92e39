package expo.modules.callkittelecom.conversations

import kotlin.jvm.JvmStatic

internal object ConversationActions {
    /**
     * Volatile lets a handler set on one thread be seen by threads that read it.
     */
    @Volatile
    internal var handler: ConversationActionHandler? = null
        private set

    @JvmStatic
    fun configure(handler: ConversationActionHandler?) {
        // Passing null clears the handler.
        this.handler = handler
    }
}
