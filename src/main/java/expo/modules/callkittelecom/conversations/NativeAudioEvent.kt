/*
 * Signals that NativeAudioLifecycle emits; ACTIVATION_MISSING marks a native activation wait that
 * timed out.
 */
package expo.modules.callkittelecom.conversations

enum class NativeAudioEvent {
  ACTIVATED,
  DEACTIVATED,
  ACTIVATION_MISSING
}
