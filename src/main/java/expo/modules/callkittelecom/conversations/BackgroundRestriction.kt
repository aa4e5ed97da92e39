/*
 * Three levels of background restriction, from UNRESTRICTED to RESTRICTED.
 */
package expo.modules.callkittelecom.conversations

enum class BackgroundRestriction {
    UNRESTRICTED,
    OPTIMIZED,
    RESTRICTED,
}
