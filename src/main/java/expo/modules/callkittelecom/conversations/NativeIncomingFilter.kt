/*
 * Pairs a filter category with an optional reason text from the platform.
 */
package expo.modules.callkittelecom.conversations

internal data class NativeIncomingFilter(
    val reason: NativeIncomingFilterReason,
    val nativeReason: String? = null,
)
