/*
 * Defines three constants naming kinds of native media disconnection, with no attached data.
 */
package expo.modules.callkittelecom.conversations

enum class NativeMediaDisconnection { REMOTE_ENDED, CLIENT_INITIATED, FAILURE }
