/*
 * Exposes Card.sameDisplay as a plain two-argument function value.
 */
package expo.modules.callkittelecom.conversations

internal val sameDisplayComparison: (ConversationService.Card, ConversationService.Card) -> Boolean =
    ConversationService.Card::sameDisplay
