package app.phone.nativebridge

import java.util.concurrent.atomic.AtomicReference

internal suspend fun cleanupClaim(
    leg: PhoneV2Calls.Leg,
    identity: AtomicReference<String?>,
) {
    runCatching {
        PhoneNativeControl.request(
            leg.control,
            "leave",
            leg.fields() + ("participantIdentity" to identity.get()),
        )
    }
}
