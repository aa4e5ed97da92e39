/*
 * Suspends while media is prepared for an answered call, using the given payload.
 */
package expo.modules.callkittelecom.conversations

internal interface NativeAnsweredMediaPreparation {
    suspend fun prepareForAnswer(payload: Map<String, Any?>)
}
