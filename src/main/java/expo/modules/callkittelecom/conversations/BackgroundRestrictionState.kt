/*
 * A read-only view of the background restriction flags and the platform SDK level.
 */
package expo.modules.callkittelecom.conversations

internal interface BackgroundRestrictionState {
    val backgroundRestricted: Boolean
    val ignoresBatteryOptimizations: Boolean
    val sdkInt: Int
}
