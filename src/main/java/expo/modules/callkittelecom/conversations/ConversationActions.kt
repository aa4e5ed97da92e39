/*
 * Holds a single shared handler that is replaced through configure. Also defines the time budgets
 * and the rules for refusing an action and for its end reason.
 */
package expo.modules.callkittelecom.conversations

import kotlin.jvm.JvmStatic

internal object ConversationActions {
    /**
     * Volatile makes a handler set on one thread visible to readers on other threads.
     */
    @Volatile
    internal var handler: ConversationActionHandler? = null
        private set

    @JvmStatic
    fun configure(handler: ConversationActionHandler?) {
        this.handler = handler
    }
}

internal const val CONVERSATION_ACTION_BUDGET_MILLIS = 3500L
internal const val CONVERSATION_END_BUDGET_MILLIS = 3000L

/**
 * Answer is always refusable. Hold and Mute are refusable only when the origin is "app", and
 * nothing else is refusable.
 */
internal fun ConversationAction.canRefuse(
    invocationOrigin: String = origin
): Boolean =
    this is ConversationAction.Answer ||
        invocationOrigin == "app" &&
        (this is ConversationAction.Hold || this is ConversationAction.Mute)

/**
 * Any end reason outside this set falls back to "failed".
 */
internal fun ConversationActionResult.Refuse.validEndReason(): String =
    endReason.takeIf {
        it in setOf(
            "local",
            "remoteEnded",
            "failed",
            "unanswered",
            "answeredElsewhere",
            "declinedElsewhere"
        )
    } ?: "failed"
