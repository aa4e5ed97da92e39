/*
 * Holds the media options for the whole process and passes media payloads for a conversation to
 * the engine. Each payload is launched on the main dispatcher, so provide returns without waiting
 * for the engine.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

object ConversationMedia {
    /**
     * SupervisorJob keeps one failed provideMedia launch from cancelling the scope for later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    internal var options: NativeMediaOptions = NativeMediaOptions()
        private set

    @JvmStatic
    fun configure(options: NativeMediaOptions) {
        ConversationMedia.options = options
    }

    @JvmStatic
    fun provide(context: Context, conversationId: String, media: Map<String, Any?>) {
        val app = context.applicationContext
        // The map is copied before the launch, so later changes by the caller don't reach the
        // coroutine.
        val payload = media.toMap()
        scope.launch {
            ConversationEngine.get(app).provideMedia(conversationId, payload)
        }
    }
}
