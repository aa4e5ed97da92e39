/*
 * Reasons a placement was cancelled, each with the string used as its wire value.
 */
package expo.modules.callkittelecom.conversations

internal enum class PlacementCancellation(val wireValue: String) {
    REPLACED("handlerReplaced"),
    CANCELLED("cancelled"),
    DEADLINE("deadline"),
}
