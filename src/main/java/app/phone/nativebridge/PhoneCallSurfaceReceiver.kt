package app.phone.nativebridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The surface's "Not now": told to JS through the inbox, and shown on the surface at once. */
class PhoneCallSurfaceReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra("callId") ?: return
    val requestId = intent.getStringExtra("requestId")
    PhoneCallSurfaceInbox.enqueue(context, intent.getStringExtra("action") ?: "notNow", callId, requestId)
    PhoneLiveUpdate.notNow(context, callId, requestId)
  }
}
