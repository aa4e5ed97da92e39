/*
 * Sends the parsed DTMF digits one at a time, in order, through the room's local participant,
 * stopping at the first failure.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.playTones(
    digits: String,
    session: LiveKitNativeSession
) {
    val parsed = NativeDtmfDigit.parse(digits)

    for (digit in parsed) {
        // Stops before the next tone once the scope is cancelled.
        ensureActive()

        // Rechecked for every digit because the session can close, end or go on hold mid-sequence;
        // active must be exactly true, so null fails.
        if (session.closed || session.active != true || session.held) {
            throw IllegalStateException("invalid_arguments")
        }

        val room = session.room ?: throw IllegalStateException(
            "invalid_arguments"
        )
        val localParticipant = room.localParticipant
            ?: throw IllegalStateException("invalid_arguments")

        // A failed publish result becomes an exception, abandoning the remaining digits.
        localParticipant.publishDtmf(digit.code, digit.digit).getOrThrow()
    }
}
