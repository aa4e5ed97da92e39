/*
 * Switches the call engine's audio output to route id; resolves null on success, rejects
 * CALL_FAILED on failure.
 */
package app.phone.nativebridge

import expo.modules.kotlin.Promise

internal suspend fun changeAudioRoute(id: String, promise: Promise) {
    try {
        PhoneV2Calls.engine.selectRoute(id)
        promise.resolve(null)
    } catch (error: Exception) {
        promise.reject("CALL_FAILED", "Phone could not change audio output.", error)
    }
}
