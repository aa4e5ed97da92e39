@file:JvmName("ConversationPresentationKt")

package expo.modules.callkittelecom.conversations

/**
 * How often the ringing alert is re-played, in milliseconds.
 */
const val RINGING_ALERT_INTERVAL_MILLIS = 1100L
