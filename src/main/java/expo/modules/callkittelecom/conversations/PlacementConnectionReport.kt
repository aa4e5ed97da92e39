/*
 * Tells whether a placement is reported as still connecting or as connected.
 */
package expo.modules.callkittelecom.conversations

internal enum class PlacementConnectionReport {
    CONNECTING,
    CONNECTED,
}
