/*
 * Suspends the caller until the warm-audio state reports that playback started.
 */
package expo.modules.callkittelecom.conversations

class PlaybackStartedAwait(private val warmAudio: NativeWarmAudio) {
    suspend operator fun invoke() = warmAudio.awaitPlaybackStarted()
}
