package app.phone.nativebridge

import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.telecom.TelecomManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module

class PhoneNativeModule : Module() {
  /**
   * On a key clash, later maps override earlier ones.
   */
  fun voiceState(): Map<String, Any?> =
    PhoneV2Calls.state() + PhoneV2Calls.audioState(context) + mapOf(
      "incomingPresentationReady" to PhoneCallNotification.incomingReady(context),
    )

  // Runs the action and resolves the promise, or rejects it with the failure's code.
  private fun settle(promise: Promise, code: String, action: () -> Unit) {
    try {
      action()
      promise.resolve(null)
    } catch (failure: Exception) {
      rejectCoded(promise, failure, code, "The call action failed.")
    }
  }

  fun rejectCoded(promise: Promise, failure: Exception, code: String, fallback: String) {
    // A PhoneNativeException keeps its own code; any other failure gets the given code. A null
    // message falls back to the given text.
    if (failure is PhoneNativeException) promise.reject(failure.code, failure.message ?: fallback, failure) else promise.reject(code, failure.message ?: fallback, failure)
  }

  private fun <T> coded(code: String, action: () -> T): T = try {
    action()
  } catch (failure: PhoneNativeException) {
    // Rethrown unchanged so an inner code wins over the outer one.
    throw failure
  } catch (failure: Exception) {
    throw PhoneNativeException(code, failure.message ?: "The call action failed.", failure)
  }

  // Asks for the given permissions, plus call notifications on Android 13 and later,
  // then continues on the main thread whatever the result.
  private fun askWithCallNotifications(extra: Array<String>, then: () -> Unit) {
    val needed = if (Build.VERSION.SDK_INT >= 33) arrayOf(*extra, "android.permission.POST_NOTIFICATIONS") else extra
    // With nothing to ask for, then runs at once on the calling thread instead of being posted to
    // the main thread.
    if (needed.isEmpty()) then()
    else permissions.askForPermissions({ _ -> Handler(Looper.getMainLooper()).post { then() } }, *needed)
  }
  /**
   * Below API 33 notifications need no runtime grant, so they count as allowed.
   */
  fun callNotificationsGranted() =
    Build.VERSION.SDK_INT < 33 || permissions.hasGrantedPermissions("android.permission.POST_NOTIFICATIONS")

  fun capabilities(contactPermission: String?): Map<String, Any?> {
    val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
    val hasTelecom = context.packageManager.hasSystemFeature("android.software.telecom")
    val roleManager =
      if (Build.VERSION.SDK_INT >= 29) context.getSystemService(RoleManager::class.java) else null
    // Before API 29 there is no dialer role, so the telecom feature and service stand in for it.
    val dialerAvailable = if (Build.VERSION.SDK_INT >= 29) {
      roleManager?.isRoleAvailable(RoleManager.ROLE_DIALER) == true
    } else {
      hasTelecom && telecom != null
    }
    val dialerEnabled = if (Build.VERSION.SDK_INT >= 29) {
      roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) == true
    } else {
      // Before API 29 this compares the default dialer package with this app's own package.
      telecom?.defaultDialerPackage == context.packageName
    }
    val onDeviceSpeech = Build.VERSION.SDK_INT >= 31 &&
      SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
    val binding = PhoneV2Enrollment.binding
    return mapOf(
      "platform" to "android",
      "nativeModuleLoaded" to true,
      "osVersion" to Build.VERSION.RELEASE,
      "contacts" to mapOf("permission" to contactPermission),
      "cloudCalling" to mapOf(
        "nativeCallUiAvailable" to hasTelecom,
        "integrationImplemented" to hasTelecom,
        "transportConfigured" to (binding?.hasCredential == true),
        "incomingNotificationAvailable" to PhoneCallNotification.incomingReady(context),
        "fullScreenIntentAllowed" to PhoneCallNotification.fullScreenAllowed(context),
      ),
      "defaultCalling" to mapOf(
        "apiAvailable" to dialerAvailable,
        "enabled" to dialerEnabled,
        "integrationImplemented" to false,
      ),
      "cellularDialer" to mapOf(
        "apiAvailable" to dialerAvailable,
        "enabled" to dialerEnabled,
        "integrationImplemented" to false,
      ),
      "speech" to mapOf(
        "onDeviceRecognitionAvailable" to onDeviceSpeech,
        "localeChecked" to null,
        "recognitionImplemented" to false,
      ),
      "rawCarrierAudioAvailable" to false,
    )
  }

  private fun answerVoice(promise: Promise, expectedCallId: String? = null) {
    val app = context.applicationContext
    val key = PhoneV2Calls.incomingKey()
    // Rejects before prompting when there is no incoming call or the expected call id is not ours,
    // so no microphone prompt is shown for a call that cannot be answered.
    if (key == null || (expectedCallId != null && !PhoneV2Calls.ownsCall(expectedCallId))) {
      promise.reject("VOICE_NOT_READY", "The call is no longer available.", null)
      return
    }
    permissions.askForPermissions({ _ ->
      Handler(Looper.getMainLooper()).post {
        try {
          // The call may have ended or changed while the permission prompt was open.
          if (!PhoneV2Calls.hasTelecomKey(key) || (expectedCallId != null && !PhoneV2Calls.ownsCall(expectedCallId))) {
            promise.reject("VOICE_NOT_READY", "The call is no longer available.", null)
            return@post
          }
          if (!permissions.hasGrantedPermissions("android.permission.RECORD_AUDIO")) {
            // A denied microphone ends the call instead of leaving it ringing, and only then
            // rejects.
            PhoneV2Calls.end(app, key)
            promise.reject("MICROPHONE_DENIED", "Allow microphone access to answer.", null)
            return@post
          }
          // The promise is handed on, so answer settles it; this block does not resolve it.
          PhoneV2Calls.answer(app, key, promise)
        } catch (failure: Exception) {
          rejectCoded(promise, failure, "CALL_FAILED", "Could not answer the call.")
        }
      }
    }, "android.permission.RECORD_AUDIO")
  }
}
