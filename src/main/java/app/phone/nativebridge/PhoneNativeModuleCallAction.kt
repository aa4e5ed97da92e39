/*
 * Ends the call whose id is args[0], turning unexpected exceptions into a CALL_FAILED
 * PhoneNativeException.
 */
package app.phone.nativebridge

internal suspend fun PhoneNativeModule.callAction(args: Array<Any?>) {
    val id = args[0] as String
    try {
        PhoneV2Calls.endForApp(context, id)
    } catch (error: PhoneNativeException) {
        // Rethrown unchanged so the error keeps its own code instead of becoming CALL_FAILED.
        throw error
    } catch (error: Exception) {
        throw PhoneNativeException("CALL_FAILED", error.message ?: "The call action failed.", error)
    }
}
