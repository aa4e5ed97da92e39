/*
 * Call direction; unansweredDisconnectCode maps INCOMING to MISSED and anything else to REMOTE.
 */
package expo.modules.callkittelecom.conversations

enum class NativeCallDirection {
  INCOMING,
  OUTGOING
}
