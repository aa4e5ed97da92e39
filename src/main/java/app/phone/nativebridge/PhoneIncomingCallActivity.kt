/*
 * Shows a full-screen incoming-call screen over the lock screen, tied either to one ringing call
 * named by the key extra or to a preview built from the intent. bind runs on create and on each
 * new intent. It drops any earlier observer, then either fills the ringing state from the preview
 * or checks the key against PhoneV2Calls.incomingKey and observes PhoneRingingState. Compose
 * renders ringing.value with actions that answer, decline, reply or open the call, and in preview
 * mode none of these touch the call. onDestroy stops the observer and cancels the coroutine scope.
 */
package app.phone.nativebridge

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

public class PhoneIncomingCallActivity : ComponentActivity() {
	/**
	 * The observer runs on this scope. SupervisorJob keeps one failed child from cancelling the
	 * others, and onDestroy cancels the whole scope.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	private val ringing = mutableStateOf<PhoneRinging?>(null)
	/**
	 * This is the unsubscribe handle returned by PhoneRingingState.observe. It is null while
	 * nothing is observed.
	 */
	private var stopObserving: (() -> Unit)? = null
	private var key: String? = null
	private var preview = false
	/**
	 * It is set only by dismissRinging and cleared by bind, so onDestroy marks its stages only
	 * after a dismissal caused by a call change.
	 */
	private var cancellationTrace: PhoneRingingTrace.Cancellation? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		showOverKeyguard()
		enableEdgeToEdge()
		if (!bind(intent)) {
			finish()
			return
		}
		// Nothing is drawn while ringing.value is null, which is the state after dismissRinging.
		setContent { ringing.value?.let { PhoneIncomingCallScreen(it, actions) } }
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// setIntent keeps getIntent in step with the new call. A failed bind finishes even a
		// screen that is already showing.
		setIntent(intent)
		if (!bind(intent)) {
			finish()
		}
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		// Focus is reported only for a real call key, never for a preview.
		if (hasFocus && !preview) {
			key?.let { PhoneV2Calls.incomingActivityFocused(this, it) }
		}
	}

	override fun onStop() {
		super.onStop()
		// A preview closes as soon as it leaves the foreground.
		if (preview) {
			finish()
		}
	}

	override fun onDestroy() {
		// The stage is marked both before and after teardown, so the trace covers the whole
		// destroy step.
		cancellationTrace?.mark(PhoneRingingTrace.Stage.ACTIVITY_DESTROY_ENTERED)
		stopObserving?.invoke()
		stopObserving = null
		scope.cancel()
		super.onDestroy()
		cancellationTrace?.mark(PhoneRingingTrace.Stage.ACTIVITY_DESTROY_COMPLETED)
	}

	private fun bind(intent: Intent): Boolean {
		// The old subscription is removed first so that an observer for a previous key cannot
		// dismiss the screen for the new one.
		stopObserving?.invoke()
		stopObserving = null
		cancellationTrace = null
		preview = PhoneCallSurfacePreview.requested(this, intent)
		if (preview) {
			key = null
			ringing.value = PhoneCallSurfacePreview.ringing(intent)
			return true
		}

		val expectedKey = intent.getStringExtra(EXTRA_KEY)
		key = expectedKey
		// A null key, or a key other than the current incoming call, returns false and callers
		// finish. For example, an intent for call A that arrives after call B started ringing
		// fails here.
		val current = expectedKey != null && PhoneV2Calls.incomingKey() == expectedKey
		if (!current) {
			return false
		}
		ringing.value = PhoneRingingState.current(this)
		// Each update checks the key again, so the screen closes when another call replaces this
		// one.
		stopObserving = PhoneRingingState.observe(this, scope) { next ->
			// The ringing call changed underneath this screen, so close it.
			if (PhoneV2Calls.incomingKey() != expectedKey) {
				dismissRinging()
			} else {
				ringing.value = next
			}
		}
		return true
	}

	private fun dismissRinging() {
		// An existing trace is reused. forCancellation may yield null, and then no stage is
		// marked.
		val trace = cancellationTrace ?: PhoneRingingTrace.forCancellation(key)
		cancellationTrace = trace
		trace?.mark(PhoneRingingTrace.Stage.ACTIVITY_FINISH_REQUESTED)
		ringing.value = null
		// From API 34, the close transition is cleared before finish. Older versions use
		// overridePendingTransition after finish. Either way, the screen closes with no animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
		}
		finish()
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			@Suppress("DEPRECATION")
			overridePendingTransition(0, 0)
		}
	}

	@Suppress("DEPRECATION")
	private fun showOverKeyguard() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true)
			setTurnScreenOn(true)
		} else {
			window.addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
			)
		}
		// The screen stays awake while this window is shown, on every API level.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	/**
	 * "notNow" behaves exactly like decline without sending to the assistant.
	 */
	private val actions =
		PhoneRingingActions(
			answer = { answer(null) },
			decline = { decline(false) },
			sendToAssistant = { decline(true) },
			notNow = { decline(false) },
			listen = { answer("listen") },
			join = { answer("join") },
			reply = { index -> reply(index) },
			transcript = { request()?.let(::openCall) },
		)

	private fun request(): PhoneCallSurface? = ringing.value?.request

	private fun answer(response: String?) {
		if (preview) return
		// With no key, the screen finishes without answering.
		val callKey = key ?: return finish()
		// Without microphone permission the call is declined through declineForMissingMicrophone
		// rather than answered.
		if (
			checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
			android.content.pm.PackageManager.PERMISSION_GRANTED
		) {
			PhoneV2Calls.declineForMissingMicrophone(this, callKey)
			finish()
			return
		}
		// Every response except "listen", null included, answers as JOIN. On success the app is
		// launched and the keyguard dismissal is requested.
		PhoneV2Calls.answerFromSurface(
			this,
			callKey,
			when (response) {
				"listen" -> PhoneV2AnswerChoice.LISTEN
				else -> PhoneV2AnswerChoice.JOIN
			},
			onAnswered = {
				packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
				getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
			},
			onFinished = { finish() },
		)
	}

	private fun reply(index: Int) {
		// For index 2, the token "reply:2" is queued with the call's ids, then the call is opened.
		// The queueing is skipped in preview.
		val request = request() ?: return
		if (!preview) {
			PhoneCallSurfaceInbox.enqueue(
				this,
				token = "reply:$index",
				callId = request.callId,
				requestId = request.requestId,
			)
		}
		openCall(request)
	}

	private fun openCall(request: PhoneCallSurface) {
		if (!preview) {
			val intent = Intent(
				Intent.ACTION_VIEW,
				PhoneLiveUpdate.callUri(
					context = this,
					callId = request.callId,
					action = null,
					requestId = null,
					accountId = request.accountId,
				),
			)
				.setPackage(packageName)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			// If the view intent cannot start, the app's launch intent is used instead.
			runCatching { startActivity(intent) }.onFailure {
				packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
			}
			getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
		}
	}

	private fun decline(sendToAssistant: Boolean) {
		if (preview) return
		val callKey = key ?: return finish()
		PhoneV2Calls.decline(this, callKey, sendToAssistant)
		finish()
	}

	public companion object {
		private const val EXTRA_KEY = "callKey"

		/**
		 * Builds the intent that bind expects. Its key must still equal incomingKey, or the
		 * activity finishes at once.
		 */
		public fun intent(context: Context, key: String): Intent =
			Intent(context, PhoneIncomingCallActivity::class.java).setAction("app.phone.RING")
				.putExtra(EXTRA_KEY, key)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
	}
}
