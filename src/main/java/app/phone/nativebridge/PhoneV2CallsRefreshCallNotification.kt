/*
 * Signals a voice-event change, then, if installed, launches a presentation refresh unless one is
 * still active.
 */
package app.phone.nativebridge

import android.content.Context
import kotlinx.coroutines.launch

internal fun refreshCallNotification(context: Context) {
    PhoneVoiceEvents.changed()
    if (!PhoneV2Calls.installed) return
    if (PhoneV2Calls.presentationRefresh?.isActive == true) return
    PhoneV2Calls.presentationRefresh = PhoneV2Calls.scope.launch { refreshCallPresentation(context) }
}
