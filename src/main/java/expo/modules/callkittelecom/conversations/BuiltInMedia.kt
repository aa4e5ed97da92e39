/*
 * Maps an adapter name to a built-in media session: only "livekit" is known, and any other name
 * returns null.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context

internal object BuiltInMedia {
    fun session(
        context: Context,
        adapter: String,
        invitationId: String,
    ): NativeMediaSession? =
        when (adapter) {
            "livekit" -> LiveKitNativeSession(context, invitationId)
            else -> null
        }
}
