/*
 * Mutes the session if there is one and takes no lock itself; muteWork acquires serial first.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun NativeMediaController.setMutedInSession() {
  session?.setMuted(true)
}
