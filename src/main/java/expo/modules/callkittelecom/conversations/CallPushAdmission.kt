/*
 * A suspending hook that decides whether an incoming call push is admitted.
 */
package expo.modules.callkittelecom.conversations

public fun interface CallPushAdmission {
    public suspend fun admit(push: IncomingCallPush): CallPushDecision
}
