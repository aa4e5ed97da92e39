/*
 * Lists four prewarm stages, each carrying a lowercase string form in value.
 */
package expo.modules.callkittelecom.conversations

enum class NativePrewarmStage(val value: String) {
    CONNECT("connect"),
    IDENTITY("identity"),
    SUBSCRIBE("subscribe"),
    DEADLINE("deadline"),
}
