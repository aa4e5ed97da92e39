/*
 * Suspends the caller until the warm-audio state reports muted output.
 */
package expo.modules.callkittelecom.conversations

class MutedOutputAwait(private val warmAudio: NativeWarmAudio) {
    suspend operator fun invoke() = warmAudio.awaitMutedOutput()
}
