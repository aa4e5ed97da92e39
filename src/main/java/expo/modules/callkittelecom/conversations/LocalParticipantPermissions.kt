/*
 * Returns a bound reference to the participant's permissions property, read afresh on each access.
 */
package expo.modules.callkittelecom.conversations

import io.livekit.android.room.participant.LocalParticipant

private fun permissionsReference(
    participant: LocalParticipant
) = participant::permissions
