/*
 * Command statuses, each paired with the wire string that performedCommand matches against a state
 * map's "status" entry.
 */
package expo.modules.callkittelecom.conversations

enum class ConversationCommandStatus(val value: String) {
  PREVIEW("preview"),
  RINGING("ringing"),
  DIALING("dialing"),
  CONNECTING("connecting"),
  CONNECTED("connected"),
  RECONNECTING("reconnecting"),
  HELD("held"),
  ENDED("ended"),
}
