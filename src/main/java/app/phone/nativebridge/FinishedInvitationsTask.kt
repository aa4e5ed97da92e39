/*
 * Copies the finished invitation ids into a set, dropping any duplicates.
 */
package app.phone.nativebridge

internal class FinishedInvitationsTask {
    fun run(): Set<String> = PhoneV2Calls.finishedInvitations().toSet()
}
