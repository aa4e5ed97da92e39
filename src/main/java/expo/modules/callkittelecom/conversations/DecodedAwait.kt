/*
 * Suspends the caller until the decoded-audio readiness object reports decoded audio.
 */
package expo.modules.callkittelecom.conversations

class DecodedAwait(private val readiness: NativeDecodedAudioReadiness) {
    suspend operator fun invoke() = readiness.awaitDecoded()
}
