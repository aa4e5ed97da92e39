/*
 * Routes call pushes: an ended push is handed to remoteEnd, and an incoming push is signalled,
 * admitted or refused, then reported and possibly followed by a JavaScript warm-up. Both paths
 * share the admissions map, keyed by server call id. Each incoming push holds one entry there only
 * while its admission decision is suspended. An end push arriving in that window sets that entry's
 * ended flag, so a later Admit is turned into a refusal.
 */
package expo.modules.callkittelecom.conversations

internal class NativeCallPush(
    private val incoming: suspend (Map<String, Any?>) -> Map<String, Any?>,
    private val remoteEnd: (Map<String, Any?>, () -> Unit) -> Unit,
    private val canWarm: (String) -> Boolean,
    private val shouldWarm: () -> Boolean,
    private val warmJavaScript: () -> Unit,
    private val signal: (String, NativeMediaStage, Map<String, Long>, String?) -> Unit =
        { serverCallId, stage, measurements, failure ->
            NativeMediaSignals.emit(serverCallId, stage, measurements, reason = failure)
        },
) {
    // shouldWarm is true when the policy type is anything other than "native", or when prewarm is
    // true (it defaults to true); only type "native" with prewarm false disables warming.
    constructor(engine: ConversationEngine, warmJavaScript: () -> Unit) : this(
        incoming = engine::incoming,
        remoteEnd = engine::remoteEnd,
        canWarm = engine::canWarmIncoming,
        shouldWarm = { engine.policy.optString("type", "native") != "native" || engine.policy.optBoolean("prewarm", true) },
        warmJavaScript = warmJavaScript,
    )

    suspend fun handle(data: Map<String, String>, highPriority: Boolean): Map<String, Any?>? {
        // A push the decoder cannot decode yields null without any signal or side effect.
        return DefaultCallPushDecoder.decode(data)?.let { handle(it, highPriority) }
    }

    internal suspend fun handle(
        decoded: DecodedCallPush,
        highPriority: Boolean,
        admission: CallPushAdmission = object : CallPushAdmission {
            // Used when no admission is supplied, so every incoming push is admitted.
            override suspend fun admit(push: IncomingCallPush): CallPushDecision = CallPushDecision.Admit
        },
    ): Map<String, Any?>? {
        return when (decoded) {
            is DecodedCallPush.Ended -> {
                val payload = decoded.push.payload()
                // The callback marks every admission still pending for this call id; a push
                // already past admission is not affected.
                remoteEnd(payload) {
                    admissions[decoded.push.serverCallId]?.forEach { it.ended = true }
                }
                null
            }
            is DecodedCallPush.Incoming -> {
                val push = decoded.push
                signal(
                    push.serverCallId,
                    NativeMediaStage.PUSH_RECEIVED,
                    mapOf("highPriority" to if (highPriority) 1L else 0L),
                    null,
                )
                val pending = PendingAdmission()
                val serverCallId = push.serverCallId
                // Several incoming pushes for one call id can be pending at once, each with its
                // own entry.
                val set = admissions.getOrPut(serverCallId) { linkedSetOf() }
                set.add(pending)
                val admit = try {
                    when (val decision = admission.admit(push)) {
                        // An Admit that arrives after the call ended remotely is refused instead.
                        CallPushDecision.Admit -> if (pending.ended) {
                            signal(
                                push.serverCallId,
                                NativeMediaStage.PUSH_REFUSED,
                                emptyMap(),
                                "callEndedBeforeAdmission",
                            )
                            false
                        } else true
                        is CallPushDecision.Refuse -> {
                            signal(
                                push.serverCallId,
                                NativeMediaStage.PUSH_REFUSED,
                                emptyMap(),
                                decision.reason,
                            )
                            false
                        }
                    }
                } finally {
                    // Runs even if admit throws, so the entry never stays behind.
                    set.remove(pending)
                    // The identity check removes the map entry only if it is still this same set,
                    // not a newer one created for the same id.
                    if (set.isEmpty() && admissions[push.serverCallId] === set) {
                        admissions.remove(push.serverCallId)
                    }
                }
                if (!admit) return null
                incoming(push.payload()).also {
                    // Only a "reported" result triggers warming, and its id must be a String.
                    if (it["status"] == "reported") {
                        val id = it["id"] as String
                        if (canWarm(id) && shouldWarm()) {
                            signal(push.serverCallId, NativeMediaStage.JS_WARM_STARTED, emptyMap(), null)
                            warmJavaScript()
                        }
                    }
                }
            }
        }
    }

    // Set when the call ends remotely while its admission is still being decided.
    private class PendingAdmission(var ended: Boolean = false)
    private val admissions = mutableMapOf<String, MutableSet<PendingAdmission>>()

    companion object {
        /**
         * A missing messageType gives null, which is not in the set, so the result is false.
         */
        fun accepts(data: Map<String, String>): Boolean =
            data["messageType"] in setOf("incomingCall", "incoming_call", "callEnded", "call_ended")
    }
}
