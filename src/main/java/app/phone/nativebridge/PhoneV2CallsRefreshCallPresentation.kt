/*
 * After a 50 ms wait, refreshes the conversation presentation only when it needs refreshing for
 * the current conversations.
 */
package app.phone.nativebridge

import android.content.Context
import expo.modules.callkittelecom.conversations.ConversationPresentation
import kotlinx.coroutines.delay

suspend fun refreshCallPresentation(context: Context) {
    delay(50)
    if (PhoneV2Calls.presentation.needsRefresh(conversations = PhoneV2Calls.conversations())) ConversationPresentation.refresh(context)
}
