/*
 * Turns an incoming-call payload and outcome map into a typed outcome and hands it to every
 * registered observer. A payload without a string eventId or serverCallId is dropped and nothing
 * is emitted.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.CopyOnWriteArraySet

internal object NativeIncomingOutcomes {
    val observers = CopyOnWriteArraySet<NativeIncomingObserver>()

    internal fun emit(payload: Map<String, Any?>, outcome: Map<String, Any?>) {
        val eventId = payload["eventId"] as? String ?: return
        val serverId = payload["serverCallId"] as? String ?: return
        // An unknown filter reason maps to OTHER. Any other status, including a missing one,
        // becomes Failed with code "conversation" unless the error map supplies a code.
        val result = when (outcome["status"]) {
            "reported" -> NativeIncomingResult.Reported(outcome["id"] as String)
            "filtered" -> NativeIncomingResult.Filtered(NativeIncomingFilter(
                NativeIncomingFilterReason.entries.firstOrNull { it.value == outcome["reason"] } ?: NativeIncomingFilterReason.OTHER,
                outcome["nativeReason"] as? String))
            "atCapacity" -> NativeIncomingResult.AtCapacity
            else -> {
                val error = outcome["error"] as? Map<*, *>
                NativeIncomingResult.Failed(error?.get("code") as? String ?: "conversation", error?.get("nativeCode") as? String)
            }
        }
        val event = NativeIncomingOutcome(eventId, serverId, result)
        // runCatching stops one failing observer from blocking delivery to the rest.
        observers.forEach { runCatching { it.onOutcome(event) } }
    }
}
