/*
 * Private wrapper that disconnects a call through its control scope with the given cause.
 */
package expo.modules.callkittelecom.conversations

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope

private suspend fun disconnectCall(
    callControl: CallControlScope,
    cause: DisconnectCause,
) = callControl.disconnect(cause)
