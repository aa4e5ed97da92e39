/*
 * Tracks whether call audio is active and emits ACTIVATED or DEACTIVATED only on a state change.
 * coreActivated activates at once. nativeActivated, on the main dispatcher, waits through
 * NativeAudioAuthority for communication mode and activates only if no inactive or close call
 * happened meanwhile, which the generation counter detects. Once closed, the lifecycle stays
 * closed and deactivated.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeAudioLifecycle(
  private val isAudioEligible: () -> Boolean,
  private val mode: () -> Int,
  private val emit: (NativeAudioEvent) -> Unit
) {
  private var active = false
  // Bumped on every deactivation so pending native activations become stale.
  private var generation = 0L
  private var closed = false

  fun coreActivated() {
    check(!closed && isAudioEligible())
    activate()
  }

  suspend fun nativeActivated() =
    withContext(Dispatchers.Main.immediate) {
      val expected = generation
      NativeAudioAuthority.await(
        isAudioEligible = { isCurrent(expected) },
        mode = mode,
        timedOut = {
          if (!isCurrent(expected)) return@await
          emit(NativeAudioEvent.ACTIVATION_MISSING)
        }
      )
      check(isCurrent(expected))
      activate()
    }

  fun inactive() {
    generation += 1L
    if (!active) return
    active = false
    emit(NativeAudioEvent.DEACTIVATED)
  }

  fun close() {
    if (closed) return
    closed = true
    inactive()
  }

  private fun isCurrent(expected: Long) =
    !closed && generation == expected && isAudioEligible()

  private fun activate() {
    if (active) return
    active = true
    emit(NativeAudioEvent.ACTIVATED)
  }
}
