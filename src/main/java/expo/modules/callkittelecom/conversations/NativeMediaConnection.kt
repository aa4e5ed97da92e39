/*
 * Whether the media link is recovering or has recovered.
 */
package expo.modules.callkittelecom.conversations

enum class NativeMediaConnection { RECONNECTING, RECONNECTED }
