/*
 * End reasons keyed by camelCase wire strings; performedCommand picks one from the "reason" value
 * inside a state's "ended" map.
 */
package expo.modules.callkittelecom.conversations

/** Observable reasons a conversation reached `.ended`. */
enum class ConversationEndReason(val value: String) {
  LOCAL("local"),
  REMOTE_ENDED("remoteEnded"),
  FAILED("failed"),
  UNANSWERED("unanswered"),
  ANSWERED_ELSEWHERE("answeredElsewhere"),
  DECLINED_ELSEWHERE("declinedElsewhere"),
}
