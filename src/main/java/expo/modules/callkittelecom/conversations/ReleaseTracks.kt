/*
 * Detaches every sink from each remote track, empties the track list, then unpublishes and
 * disposes the microphone.
 */
package expo.modules.callkittelecom.conversations

internal fun LiveKitNativeSession.releaseTracks(): Result<Unit>? {
    // Each track's removals run in their own runCatching, so one failing track does not stop the
    // rest.
    tracks.forEach { track ->
        runCatching {
            track.removeSink(pcm.decoderSink)
            track.removeSink(pcm.answerSink)
            track.removeSink(decoded)
            audioHooks?.let { track.removeSink(it.decodedSink) }
        }
    }
    tracks.clear()
    // Returns null when there is no microphone. Otherwise it returns the stop-and-dispose outcome,
    // and an unpublish failure is discarded.
    return microphone?.let { mic ->
        runCatching { room?.localParticipant?.unpublishTrack(mic) }
        runCatching {
            mic.stopPrewarm()
            mic.dispose()
        }
    }
}
