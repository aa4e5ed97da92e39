package app.phone.nativebridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Trampoline for the live-update surface: a button's action goes to the inbox for JS, and the app
 * opens on the call. The surface drops its buttons once one was taken.
 */
class PhoneCallSurfaceActionActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val callId = intent.getStringExtra("callId") ?: return finish()
    intent.getStringExtra("action")?.let { action ->
      PhoneCallSurfaceInbox.enqueue(this, action, callId, intent.getStringExtra("requestId"))
      PhoneLiveUpdate.clearActions(this, callId)
    }
    // The call link opens the app on the call; without a handler the app simply opens.
    val open = Intent(Intent.ACTION_VIEW, intent.data).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { startActivity(open) }.onFailure {
      packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
    }
    finish()
  }
}
