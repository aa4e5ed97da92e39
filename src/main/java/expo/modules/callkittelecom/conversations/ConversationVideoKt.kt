@file:JvmName("ConversationVideoKt")

package expo.modules.callkittelecom.conversations

suspend fun applyConversationUpdate(
    updateMembers: () -> Unit,
    requestedVideo: () -> Boolean?,
    currentVideo: () -> Boolean,
    changeVideo: suspend (Boolean) -> Unit,
) {
    updateMembers()
    // A null request leaves video as is; members are already updated.
    val video = requestedVideo() ?: return
    if (video != currentVideo()) changeVideo(video)
}
