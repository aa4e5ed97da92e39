/*
 * Acquires the serial mutex without releasing it, so the caller must unlock it afterwards.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun NativeMediaController.lockSerial() {
  serial.lock()
}
