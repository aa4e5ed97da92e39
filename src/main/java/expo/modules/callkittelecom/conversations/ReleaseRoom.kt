/*
 * Releases the session's room if one exists, and skips a null room.
 */
package expo.modules.callkittelecom.conversations

internal fun LiveKitNativeSession.releaseRoom() {
    room?.release()
}
