/*
 * Closes the session, if there is one, only while holding the serial mutex.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.sync.withLock

internal suspend fun NativeMediaController.closeSessionLocked(reason: String) {
  serial.withLock {
    session?.close(reason)
  }
}
