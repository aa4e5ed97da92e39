/*
 * Keeps at most one native media controller for a call, built lazily through `create`, and routes
 * prewarm, answer, pause, resume, mute and tone requests to it while telling `audio` which path is
 * active. `transition` is bumped on lifecycle changes so a suspended `pause` can notice it was
 * overtaken. Once `close` runs, every other public method except `prewarmLost` fails its `check`.
 */
package expo.modules.callkittelecom.conversations

internal class NativeMediaOwner(
  private val selection: AndroidNativeMedia,
  private val audio: NativeAudioLifecycle,
  initiallyMuted: Boolean = false,
  private val prewarmFailed: (NativePrewarmFailure) -> Unit = {},
  private val create: (Map<String, Any?>?) -> NativeMediaControl,
) {
  private var desiredMuted = initiallyMuted
  private var controller: NativeMediaControl? = null
  // Compared by `pause` after it suspends, so a newer answer, resume or close cancels its
  // controller call.
  private var transition = 0L
  // Never reset: after answering, prewarm diagnostics no longer reach `prewarmFailed`.
  private var answering = false
  private var closed = false
  var answerFailure: NativeAnswerFailure? = null
    private set

  internal val isPrewarmed get() = controller?.isPrewarmed() == true

  internal val hasSession get() = controller?.hasSession == true

  fun prewarmLost(): Boolean {
    if (closed) return false
    val current = controller ?: return false
    // Clearing first makes the next `prewarm` build a fresh controller and mutes diagnostics from
    // this one.
    controller = null
    transition++
    current.close("prewarmLost")
    return true
  }

  fun prewarm() {
    check(!closed)
    // No-op for NONE or when a controller exists, so repeated calls keep the same controller.
    if (selection == AndroidNativeMedia.NONE || controller != null) return
    val next = createController(null)
    controller = next
    try {
      next.prewarm()
    } catch (error: Exception) {
      // Dropped before closing so the listener's identity check ignores diagnostics from the
      // failed controller.
      controller = null
      next.close("failed")
      throw error
    }
  }

  fun answered(media: Map<String, Any?>? = null) {
    check(!closed)
    answering = true
    answerFailure = null
    transition++
    if (selection == AndroidNativeMedia.NONE) {
      audio.coreActivated()
      return
    }
    // Answer media replaces any existing controller; the old one is handed to `prewarmForAnswer`,
    // and the `prewarm` below then returns early.
    media?.let {
      val previous = controller
      controller = createController(it)
      controller?.prewarmForAnswer(previous)
    }
    prewarm()
    // Non-null here because NONE returned above and `prewarm` created a controller or threw.
    controller!!.answered { audio.nativeActivated() }
  }

  suspend fun pause() {
    check(!closed)
    val current = ++transition
    audio.inactive()
    if (closed || transition != current) return
    // Runs only if no newer transition or close happened while `audio.inactive()` was awaited.
    controller?.pause()
  }

  fun resume() {
    check(!closed)
    transition++
    if (selection == AndroidNativeMedia.NONE) {
      audio.coreActivated()
      return
    }
    prewarm()
    controller!!.resume { audio.nativeActivated() }
  }

  suspend fun mute() {
    check(!closed)
    desiredMuted = true
    controller?.mute()
  }

  fun clearMute() {
    check(!closed)
    desiredMuted = false
    controller?.clearMute()
  }

  fun unmute() {
    check(!closed)
    desiredMuted = false
    controller?.unmute { audio.nativeActivated() }
  }

  suspend fun playTones(digits: String) {
    check(!closed)
    check(selection == AndroidNativeMedia.LIVEKIT) { "unsupported" }
    checkNotNull(controller) { "invalid_arguments" }.playTones(digits)
  }

  fun close(reason: String) {
    if (closed) return
    closed = true
    transition++
    audio.close()
    controller?.close(reason)
  }

  private fun createController(media: Map<String, Any?>?) =
    create(media).also { next ->
      next.setDesiredMuted(desiredMuted)
      // Diagnostics count only while open and only from the current controller, not a replaced
      // one.
      next.setDiagnosticListener { diagnostic ->
        if (!closed && controller === next) {
          when (diagnostic) {
            is NativeMediaDiagnostic.Prewarm ->
              if (!answering) prewarmFailed(diagnostic.failure)
            is NativeMediaDiagnostic.Answer -> answerFailure = diagnostic.failure
          }
        }
      }
    }
}
