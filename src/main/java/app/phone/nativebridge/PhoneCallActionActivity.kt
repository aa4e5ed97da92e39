/*
 * Carries out a call action chosen from a notification surface, then finishes. It maps the action
 * string to answering, declining or ending the call named by the callKey extra.
 */
package app.phone.nativebridge

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

class PhoneCallActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the activity appear above the lock screen on API 27 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
        val key = intent.getStringExtra("callKey") ?: return finish()
        // Answer actions need a telecom-known key and microphone permission, and a missing
        // microphone declines the call. ANSWER is handled like JOIN, and the answer call gets
        // callbacks to open the app and to finish this activity.
        when (intent.action) {
            "LISTEN", "JOIN", "ANSWER" -> if (!PhoneV2Calls.hasTelecomKey(key)) {
                finish()
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                PhoneV2Calls.declineForMissingMicrophone(this, key)
                finish()
            }
            else PhoneV2Calls.answerFromSurface(
                this,
                key,
                when (intent.action) {
                    "LISTEN" -> PhoneV2AnswerChoice.LISTEN
        else -> PhoneV2AnswerChoice.JOIN
                },
                { packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity) },
                ::finish,
            )
            "ASSISTANT" -> { PhoneV2Calls.decline(this, key, true); finish() }
            "NOT_NOW", "END" -> {
                // An incoming call is declined and a telecom-known call is ended. Any other key is
                // passed to retireAfterUncertainEnd.
                if (PhoneV2Calls.incomingKey() == key) PhoneV2Calls.decline(this, key)
                else if (PhoneV2Calls.hasTelecomKey(key)) PhoneV2Calls.end(this, key)
                else PhoneV2Calls.retireAfterUncertainEnd(this, key)
                finish()
            }
            else -> finish()
        }
    }
}
