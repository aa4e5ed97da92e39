/*
 * Handles each platform call removal by cleaning up that conversation and then recording telemetry
 * that no platform call remains.
 */
package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.PlatformCallRemoved
import kotlinx.coroutines.flow.FlowCollector

internal object RemovedCollector : FlowCollector<PlatformCallRemoved> {
    override suspend fun emit(value: PlatformCallRemoved) {
        PhoneV2Calls.platformCleanup.removed(value.conversationId)
        PhoneV2Calls.recordTelemetry(
            mapOf(
                "state" to "platformCallRemoved",
                "platformCallRemaining" to false,
            ),
        )
    }
}
