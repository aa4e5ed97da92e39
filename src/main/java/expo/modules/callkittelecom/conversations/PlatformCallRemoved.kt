/*
 * Holds the conversation, the platform call id and the optional end time of a removed platform
 * call.
 */
package expo.modules.callkittelecom.conversations

import java.time.Instant
import java.util.UUID

data class PlatformCallRemoved(
    val conversationId: String,
    val platformCallId: UUID,
    val endedAt: Instant?,
)
