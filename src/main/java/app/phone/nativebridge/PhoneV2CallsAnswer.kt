package app.phone.nativebridge

import android.content.Context
import expo.modules.kotlin.Promise
import java.util.concurrent.CancellationException

/**
 * Answer the call from the app and settle the promise. Native failures
 * reject with their own code; anything else rejects as CALL_FAILED.
 */
internal suspend fun answerCall(context: Context, id: String, promise: Promise) {
    try {
        PhoneV2Calls.answerFromApp(context, id)
        promise.resolve(null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: PhoneNativeException) {
        promise.reject(error.code, error.message, error)
    } catch (error: Exception) {
        promise.reject("CALL_FAILED", error.message, error)
    }
}
