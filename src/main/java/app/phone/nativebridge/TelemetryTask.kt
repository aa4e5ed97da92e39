/*
 * Holds one telemetry map and records it only when run is called.
 */
package app.phone.nativebridge

private class TelemetryTask(private val values: Map<String, Any?>) {
    fun run() {
        PhoneV2Calls.recordTelemetry(values)
    }
}
