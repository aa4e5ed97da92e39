/*
 * Holds one reservation per valid call id: reserve creates or reuses it, isCurrent compares by
 * identity, and release removes the entry only for the exact instance still held.
 */
package expo.modules.callkittelecom.conversations

internal class NativeIdentityReservations {
    class Reservation(val id: String, val direction: NativeCallDirection)

    private val current = mutableMapOf<String, Reservation>()

    fun reserve(id: String, direction: NativeCallDirection): Reservation {
        if (!NativeCallEnded.validIdentifier(id)) throw ConversationFailure("invalid_arguments")
        current[id]?.let { existing ->
            if (direction != NativeCallDirection.INCOMING || existing.direction != direction) {
                throw ConversationFailure("invalid_arguments")
            }
            return existing
        }
        return Reservation(id, direction).also { current[id] = it }
    }

    fun isCurrent(reservation: Reservation) = current[reservation.id] === reservation

    /** True only while this exact reservation is current. */
    fun release(reservation: Reservation): Boolean {
        if (!isCurrent(reservation)) return false
        current.remove(reservation.id)
        return true
    }
}
