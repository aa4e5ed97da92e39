package expo.modules.callkittelecom.conversations

internal suspend fun NativeMediaController.muteWork() {
  // The lock is taken outside the try, so it is only released once acquired.
  traceNativeMute(NativeMuteStep.SERIAL) { lockSerial() }
  try {
    // Throws IllegalStateException once closed; the finally still releases serial.
    check(!closed)
    traceNativeMute(NativeMuteStep.SESSION) { setMutedInSession() }
  } finally {
    serial.unlock()
  }
}
