/*
 * Receives push messages and token changes from Firebase. It records a trace receipt and installs
 * the call layer. It then offers the message to call intake, then to the alert handler, and
 * records a parse rejection if neither takes it.
 */
package app.phone.nativebridge

import android.content.Context

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import expo.modules.callkittelecom.conversations.CallPushIntake

class PhoneFcmService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val context = applicationContext
        val trace = PhonePush.trace(context, message.data["callId"], message.data["invitationId"], message.data["deviceId"])
        PhonePush.receipt(trace, PhoneIncomingPushTrace.Stage.FCM_RECEIVED, priority = message.priority, originalPriority = message.originalPriority)
        // Installation happens before either handler runs, for messages and for tokens alike.
        PhoneV2Calls.install(context)
        // Messages taken by call intake get no further receipt here.
        if (CallPushIntake.handle(context, message)) return
        if (PhoneAlertPush.receive(context, message.data)) {
            PhonePush.receipt(trace, PhoneIncomingPushTrace.Stage.ALERT_HANDLED)
            return
        }
        PhonePush.receipt(trace, PhoneIncomingPushTrace.Stage.PARSE_REJECTED)
    }

    override fun onNewToken(token: String) {
        val context = applicationContext
        PhoneV2Calls.install(context)
        CallPushIntake.newToken(context, token)
        // The token reaches call intake right away, while the PhonePush notice runs through main.
        PhonePush.main { PhonePush.tokenChanged(context, token) }
    }
}
