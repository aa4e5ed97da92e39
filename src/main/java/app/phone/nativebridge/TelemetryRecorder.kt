/*
 * Exposes telemetry recording on PhoneV2Calls as a plain function that takes a value map.
 */
package app.phone.nativebridge

internal class TelemetryRecorder(private val receiver: PhoneV2Calls) : (Map<String, Any?>) -> Unit {
    override fun invoke(values: Map<String, Any?>) {
        receiver.recordTelemetry(values)
    }
}
