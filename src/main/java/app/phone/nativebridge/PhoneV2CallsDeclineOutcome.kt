package app.phone.nativebridge

import android.content.Context
import expo.modules.callkittelecom.conversations.ConversationCommandOutcome
import expo.modules.callkittelecom.conversations.ConversationControls

internal suspend fun declineOutcome(
    context: Context,
    id: String,
): ConversationCommandOutcome =
    ConversationControls.declineWithOutcome(context, id)
