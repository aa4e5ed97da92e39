/*
 * Under the serial mutex, throws IllegalStateException once closed, otherwise puts the session on
 * hold.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.sync.withLock

internal suspend fun NativeMediaController.pauseWork() {
  serial.withLock {
    check(!closed)
    session?.setHeld(true)
  }
}
