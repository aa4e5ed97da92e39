/*
 * Runs the answer path: waits for the pre-warm preparation, retries it once on an ordinary
 * failure, emits a readiness signal, runs the audio callback, then activates the session under the
 * serial lock. The shared stage reference moves to AUDIO_SESSION and then ACTIVATE as each step
 * begins.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal class AnswerSetup(
  private val controller: NativeMediaController,
  private val stage: Ref.ObjectRef<NativeAnswerStage>,
  private val audioReady: suspend () -> Unit
) {
  suspend operator fun CoroutineScope.invoke() {
    // A missing preparation, a failed preparation or a session reporting itself unprepared is
    // caught here as a value, so it can be sorted out below.
    val preparationError = try {
      (controller.preparation ?: error("No pre-warm")).await()
      if (controller.session?.isPrepared == false) {
        error("Pre-warm disconnected")
      }
      null
    } catch (e: Exception) {
      e
    }
    if (preparationError != null) {
      ensureActive()
      check(!controller.closed)
      // Retirement failures, and any failure after a retry has been used, are rethrown without a
      // further attempt.
      if (preparationError is NativePrejoinRetirementFailure) {
        throw preparationError
      }
      if (controller.retried) {
        throw preparationError
      }
      // Prepare again once, under the caller's deadline.
      controller.retried = true
      controller.preparation =
        controller.operations.async(coroutineContext[NativeMediaDeadlines]!!) {
          withNativeMediaDeadline(8000L) {
            controller.prepare(true)
          }
        }
      controller.preparation!!.await()
    }
    (controller.payload["serverCallId"] as? String)?.let {
      NativeMediaSignals.emit(it, NativeMediaStage.PREPARATION_READY)
    }
    stage.element = NativeAnswerStage.AUDIO_SESSION
    audioReady()
    stage.element = NativeAnswerStage.ACTIVATE
    controller.serial.withLock {
      ensureActive()
      check(!controller.closed && !controller.held)
      controller.session?.setHeld(false)
      controller.session?.setMuted(controller.desiredMuted)
      controller.activating = true
      try {
        (
          controller.session
            ?: error("Native media adapter unavailable")
          ).activate()
      } finally {
        // This is reset in finally so that a throwing activate() does not leave activating set.
        controller.activating = false
      }
      ensureActive()
      check(!controller.closed)
      controller.activated = true
      controller.session?.setMuted(controller.desiredMuted)
    }
  }
}
