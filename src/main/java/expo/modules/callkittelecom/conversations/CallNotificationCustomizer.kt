/*
 * A single-method hook that returns notification content for a conversation in a given phase, or
 * null.
 */
package expo.modules.callkittelecom.conversations

public fun interface CallNotificationCustomizer {
    public fun content(conversation: Map<String, Any?>, phase: CallPhase): CallNotificationContent?
}
