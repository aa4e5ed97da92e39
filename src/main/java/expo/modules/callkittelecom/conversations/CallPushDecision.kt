package expo.modules.callkittelecom.conversations

/** What a [CallPushAdmission] decides about an incoming-call push. */
public sealed interface CallPushDecision {
  /** Report the call. */
  public data object Admit : CallPushDecision

  /** Drop the push; the reason is signalled with the refusal. */
  public data class Refuse(val reason: String) : CallPushDecision
}
