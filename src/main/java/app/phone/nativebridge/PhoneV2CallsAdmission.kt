/*
 * Decides whether to admit an incoming call push. It loads the caller card cache and enrollment
 * off the main thread, then asks PhoneV2Admission for a refusal based on the current time, any
 * active call, the enrollment and finished grants. A refusal code ends the admission; otherwise it
 * registers a Leg keyed by the server call id and starts monitoring it until the push expires.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.CallPushAdmission
import expo.modules.callkittelecom.conversations.CallPushDecision
import expo.modules.callkittelecom.conversations.IncomingCallPush
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Admits or refuses an incoming call push and registers the admitted leg. */
internal object PhoneV2CallsAdmission : CallPushAdmission {
  override suspend fun admit(push: IncomingCallPush): CallPushDecision {
    // The loaded enrollment becomes the new leg's control, so a null result throws further down
    // instead of admitting.
    val caller = withContext(Dispatchers.IO) {
      PhoneCallerCardCache.preload(PhoneV2Calls.application)
      PhoneV2Enrollment.load(PhoneV2Calls.application)
    }
    val finishedGrants = withContext(Dispatchers.IO) { PhoneV2Calls.finished() }
    PhoneV2Admission.refusal(
      push,
      System.currentTimeMillis(),
      PhoneV2Calls.hasActiveCall(),
      caller,
      finishedGrants,
    )?.let {
      return CallPushDecision.Refuse(it.code)
    }

    val metadata = push.metadata
    val serverId = push.serverCallId
    PhoneV2Calls.pruneLegs()
    // Every metadata cast except resourceSubject throws if its key is missing or has the wrong
    // type.
    PhoneV2Calls.legs[serverId] = PhoneV2Calls.Leg(
      id = serverId,
      serverId = serverId,
      callId = metadata["callId"] as String,
      generation = (metadata["generation"] as Number).toLong(),
      invitationId = metadata["invitationId"] as String,
      resourceSubject = metadata["resourceSubject"] as? String,
      name = metadata["displayName"] as String,
      number = metadata["displayHandle"] as String,
      control = caller ?: error("Required value was null."),
    )
    PhoneV2Calls.refreshPendingAdmission()
    // A missing expiry on an admitted push throws here, after the leg is already registered.
    PhoneV2Calls.monitor(serverId, push.expiresAtMillis!!)
    return CallPushDecision.Admit
  }
}
