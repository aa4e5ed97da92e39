/*
 * Exposes the phone app's native Android features to JavaScript as an Expo module named
 * PhoneNative. Most functions forward to process-wide helper objects such as the call engine,
 * enrollment, push, contacts and dial tones, and many are pinned to the main queue. The module
 * keeps only one piece of state, the promise of an open Contacts editor, which it resolves from
 * the matching activity result or on destroy. Events reach JS through listener objects that are
 * registered with those helpers when JS starts observing an event and cleared when it stops.
 * Permission-gated flows ask through the Expo permissions module, continue on the main looper, and
 * re-check call state afterwards.
 */
package app.phone.nativebridge

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.telecom.TelecomManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

/**
 * The native phone module. Its definition wires the JS-facing functions, events and
 * observers to the phone subsystems.
 */
class PhoneNativeModule : Module() {
  /**
   * Holds at most one pending Contacts editor request. It is set only just before the editor
   * launches, and it goes back to null when the matching result arrives, when the module is
   * destroyed, or when the launch throws.
   */
  private var contactEditorPromise: Promise? = null
  /**
   * Tags the Contacts editor launch so that OnActivityResult can ignore results that belong to
   * other activities.
   */
  private val contactEditorRequestCode = 0x5048

  /**
   * This is resolved on every access rather than stored, so a lost React context surfaces as an
   * exception inside the calling function.
   */
  internal val context: Context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
  /**
   * Every permission query and prompt below goes through this getter, so a missing permissions
   * module fails the call that needed it.
   */
  internal val permissions: Permissions
    get() = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()

  override fun definition() = ModuleDefinition {
    Name("PhoneNative")

    AsyncFunction("getSimMccMnc") { PhoneCarrierSetup.simMccMnc(context) }
    AsyncFunction("openForwardingDialer") { number: String ->
      PhoneCarrierSetup.openDialer(context, number)
    }.runOnQueue(Queues.MAIN)
    // Start the call engine as soon as the module is created.
    OnCreate {
      // The engine installs synchronously on the creating thread. The rest of the startup work
      // runs in PhoneNativeModuleStarter on a new thread, so module creation doesn't wait for it.
      PhoneV2Calls.install(context)
      Thread(PhoneNativeModuleStarter(this, this@PhoneNativeModule)).start()
    }
    Events("onVoiceState", "onCallSurfaceAction", "onAlertPushState", "onOwnerAlertOpen", "onConversationTelemetry")
    OnStartObserving("onConversationTelemetry") {
      // The listener is set before the drain, so anything drainTelemetry flushes already has a
      // receiver.
      PhoneV2Calls.telemetry = PhoneNativeModuleTelemetry(this@PhoneNativeModule)
      PhoneV2Calls.drainTelemetry()
    }
    OnStopObserving("onConversationTelemetry", OnStopTelemetry)
    AsyncFunction("startVoicePlacement") { captures: Map<String, Any?>, promise: Promise ->
      PhoneV2Calls.startPlacement(context, captures, promise)
    }.runOnQueue(Queues.MAIN)
    (AsyncFunction("endVoicePlacement") Coroutine { id: String, reason: String ->
      PhoneV2Calls.endPlacement(id, reason)
    }).runOnQueue(Queues.MAIN)
    (AsyncFunction("provideVoiceMedia") Coroutine { id: String, connection: Map<String, Any?> ->
      PhoneV2Calls.provideMedia(id, connection)
    }).runOnQueue(Queues.MAIN)
    OnStartObserving("onVoiceState") {
      val emitter = PhoneVoiceEvents.emitter
      // The snapshot supplier recomputes voiceState() each time it is asked, and it is installed
      // before the listener that forwards updates to JS.
      emitter.setSnapshot { voiceState() }
      emitter.setListener(PhoneNativeModuleVoiceListener(this@PhoneNativeModule))
    }
    OnStopObserving("onVoiceState", OnStopVoice)
    OnStartObserving("onCallSurfaceAction") { PhoneCallSurfaceInbox.setListener(PhoneNativeModuleSurfaceListener(this@PhoneNativeModule)) }
    OnStopObserving("onCallSurfaceAction", OnStopSurface)
    OnStartObserving("onAlertPushState") { PhoneAlertPush.stateListener = PhoneNativeModuleAlertState(this@PhoneNativeModule) }
    OnStopObserving("onAlertPushState", OnStopAlertState)
    OnStartObserving("onOwnerAlertOpen") { PhoneAlertPush.openListener = PhoneNativeModuleAlertOpen(this@PhoneNativeModule) }
    OnStopObserving("onOwnerAlertOpen", OnStopAlertOpen)
    // Each intent delivered to the running activity is handed to PhoneAlertPush.consumeIntent.
    OnNewIntent { intent ->
      PhoneAlertPush.consumeIntent(context, intent)
    }
    // Foregrounding re-reads the current activity's intent for a pending owner alert.
    OnActivityEntersForeground { PhoneAlertPush.consumeIntent(context, appContext.currentActivity?.intent) }
    AsyncFunction("getAlertPushState") {
      // The token refresh and the intent check run before state() is read, so the returned state
      // reflects both.
      PhonePush.refreshToken(context)
      PhoneAlertPush.consumeIntent(context, appContext.currentActivity?.intent)
      PhoneAlertPush.state(context)
    }.runOnQueue(Queues.MAIN)
    // The request is recorded before prompting. Below API 33 nothing is asked and the continuation
    // runs at once. The promise resolves with the current state whatever the user chose, so it is
    // never rejected for a denial.
    AsyncFunction("requestAlertPushPermission") { promise: Promise ->
      PhoneAlertPush.permissionRequested(context)
      askWithCallNotifications(emptyArray()) {
        promise.resolve(PhoneAlertPush.state(context))
      }
    }.runOnQueue(Queues.MAIN)
    // The native owner-alert inbox; the owner acknowledges each id to drain it.
    AsyncFunction("getPendingOwnerAlert") {
      PhoneAlertPush.consumeIntent(context, appContext.currentActivity?.intent)
      PhoneAlertPush.pending(context)
    }.runOnQueue(Queues.MAIN)
    // Removes the acknowledged id from the pending owner alerts that getPendingOwnerAlert returns.
    AsyncFunction("acknowledgeOwnerAlert") { id: String -> PhoneAlertPush.acknowledge(context, id) }.runOnQueue(Queues.MAIN)
    AsyncFunction("getNativeContract") { PhoneNativeContract.info(context) }
    AsyncFunction("setCallSurface") { surface: Map<String, Any?>? ->
      // A null surface clears the live call surface.
      PhoneLiveUpdate.sync(context, surface?.let { PhoneCallSurface.parse(it) })
    }.runOnQueue(Queues.MAIN)
    // Cache the resolved caller cards, then rebuild an already-posted call notification.
    AsyncFunction("setCallerCards") { cards: List<Map<String, Any?>> ->
      PhoneCallerCardCache.write(context, cards)
      PhoneV2Calls.refreshCallNotification(context)
    }
    // The Settings test call surface.
    AsyncFunction("showCallSurfacePreview") { caller: String, cards: String? ->
      PhoneCallSurfacePreview.show(context, caller, cards)
    }.runOnQueue(Queues.MAIN)
    // Together with acknowledgeCallSurfaceAction, this is the JS side of the surface-action inbox.
    // Neither call is pinned to the main queue.
    AsyncFunction("getPendingCallSurfaceActions") { PhoneCallSurfaceInbox.pending(context) }
    AsyncFunction("acknowledgeCallSurfaceAction") { id: String -> PhoneCallSurfaceInbox.acknowledge(context, id) }
    // Android 14's special-access page for full-screen intents; below 34 there is no
    // such page. Returns whether a page was opened.
    AsyncFunction("openFullScreenIntentSettings") {
      // The page is opened from the current activity, so a backgrounded app returns false as well.
      if (Build.VERSION.SDK_INT < 34) return@AsyncFunction false
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
        .setData(Uri.parse("package:${context.packageName}"))
      // runCatching turns a failed launch, such as no activity handling the action, into false
      // instead of a rejection.
      runCatching { activity.startActivity(intent) }.isSuccess
    }.runOnQueue(Queues.MAIN)
    // The result code isn't examined, so saving and cancelling both resolve with status "closed".
    // The field is cleared before resolving, which lets a new editor open right away.
    OnActivityResult { _, result ->
      if (result.requestCode != contactEditorRequestCode) return@OnActivityResult
      val pending = contactEditorPromise
      contactEditorPromise = null
      pending?.resolve(
        mapOf(
          "status" to "closed",
        ),
      )
    }
    OnDestroy {
      // JS isn't left waiting on a promise that no activity result will ever settle.
      contactEditorPromise?.resolve(
        mapOf(
          "status" to "closed",
        ),
      )
      contactEditorPromise = null
    }
    // Package, signing certificate and installer facts of this installation.
    AsyncFunction("getAndroidInstallation") {
      // Any failure yields null.
      try {
        val packageManager = context.packageManager
        // API 28 and later read signing certificates; older versions fall back to the deprecated
        // signatures flag.
        val info = packageManager.getPackageInfo(
          context.packageName,
          if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        )
        val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        // singleOrNull yields null when there are zero signers or more than one. A single signer's
        // SHA-256 digest is 32 bytes, which becomes 64 uppercase hex characters.
        val certificate = signers?.singleOrNull()?.let {
          MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
            .joinToString("") { byte -> "%02X".format(byte) }
        }
        // From API 30 the installer comes from InstallSourceInfo; earlier versions use the
        // deprecated getInstallerPackageName. Either may give null.
        val installer = if (Build.VERSION.SDK_INT >= 30) {
          packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
          @Suppress("DEPRECATION")
          packageManager.getInstallerPackageName(context.packageName)
        }
        // Metadata is needed only for the DIRECT_DOWNLOAD flag, which reads as false when the
        // metadata bundle or the key is absent.
        val application = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        mapOf(
          "packageName" to context.packageName,
          "versionName" to info.versionName,
          "versionCode" to if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
          "certificateSha256" to certificate,
          "installer" to installer,
          "directDownload" to
            (application.metaData?.getBoolean("app.phone.DIRECT_DOWNLOAD", false) ?: false),
        )
      } catch (_: Exception) {
        null
      }
    }
    AsyncFunction("getDoNotDisturb") {
      // ALL means nothing is filtered, so it maps to "inactive". PRIORITY, NONE and ALARMS all
      // suppress some interruptions, so they map to "active". Any other value, including
      // INTERRUPTION_FILTER_UNKNOWN, gives "unknown".
      when ((context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).currentInterruptionFilter) {
        NotificationManager.INTERRUPTION_FILTER_ALL -> "inactive"
        NotificationManager.INTERRUPTION_FILTER_PRIORITY,
        NotificationManager.INTERRUPTION_FILTER_NONE,
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "active"
        else -> "unknown"
      }
    }
    // There is no Focus permission to request on Android.
    AsyncFunction("requestFocusPermission") {
      false
    }
    // The promise is passed to the call engine, which settles it.
    AsyncFunction("sendDigit") { tone: String, promise: Promise -> PhoneV2Calls.digit(context, tone, promise) }.runOnQueue(Queues.MAIN)
    AsyncFunction("playDialTone") { name: String ->
      PhoneDialTone.play(context, name)
    }
    AsyncFunction("stopDialTone") {
      PhoneDialTone.stop()
    }
    AsyncFunction("prepareDialTones") { enabled: Boolean ->
      PhoneDialTone.prepare(enabled)
    }

    // Together with registerVoice and rotateVoiceToken, this forwards to PhoneV2Enrollment on the
    // main queue. The last two hand over the promise for the enrollment code to settle.
    AsyncFunction("bindVoiceOwner") { accountId: String, deviceId: String, endpoint: String ->
      PhoneV2Enrollment.bindOwner(context, accountId, deviceId, endpoint)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("registerVoice") { token: String, promise: Promise ->
      PhoneV2Enrollment.register(context, token, promise)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("rotateVoiceToken") { token: String, promise: Promise ->
      PhoneV2Enrollment.rotate(context, token, promise)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("disconnectVoiceIfIdle") { PhoneV2Enrollment.disconnectIfIdle(context) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("getDurableDeviceId") { PhoneInstallation.deviceId(context) }
    AsyncFunction("getColdPushProof") { PhoneInstallation.proof(context) }
    AsyncFunction("getPushAvailable") { PhonePush.available(context) }
    AsyncFunction("getVoIPPushReady") { PhonePush.ready(context) }
    AsyncFunction("getDurableVoIPPushReady") { PhonePush.ready(context) }
    // Both answer functions share answerVoice; the ForCall variant also requires the engine to
    // still own the given call id.
    AsyncFunction("answerVoice") { promise: Promise -> answerVoice(promise) }.runOnQueue(Queues.MAIN)
    AsyncFunction("answerVoiceForCall") { callId: String, promise: Promise -> answerVoice(promise, callId) }.runOnQueue(Queues.MAIN)
    // Asks for RECORD_AUDIO and call notifications before connecting.
    AsyncFunction("connectVoice") { captures: Map<String, Any?>, promise: Promise ->
      val ownerEpoch = PhoneV2Calls.ownerEpoch()
      askWithCallNotifications(
        arrayOf(Manifest.permission.RECORD_AUDIO),
        PhoneNativeModuleConnect(ownerEpoch, promise, this@PhoneNativeModule, captures),
      )
    }.runOnQueue(Queues.MAIN)
    // Below API 33 nothing is asked and the continuation runs immediately.
    AsyncFunction("requestCallNotificationPermission") { promise: Promise ->
      askWithCallNotifications(emptyArray(), PhoneNativeModuleCallPermission(promise, this@PhoneNativeModule))
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("getVoiceState") { voiceState() }.runOnQueue(Queues.MAIN)
    (AsyncFunction("endVoice") Coroutine { -> PhoneV2Calls.end(context) }).runOnQueue(Queues.MAIN)
    (AsyncFunction("endVoiceForCall") Coroutine { callId: String -> callAction(arrayOf(callId)) })
      .runOnQueue(Queues.MAIN)
    (AsyncFunction("retrySystemCallEnd") Coroutine { callId: String -> PhoneV2Calls.retrySystemCallEnd(callId) })
      .runOnQueue(Queues.MAIN)
    AsyncFunction("disconnectVoice") { PhoneV2Calls.disconnect(context) }.runOnQueue(Queues.MAIN)
    AsyncFunction("muteVoice") { muted: Boolean, promise: Promise -> PhoneV2Calls.mute(muted, promise) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("speakerVoice") { on: Boolean, promise: Promise -> PhoneV2Calls.speaker(context, on, promise) }
      .runOnQueue(Queues.MAIN)
    AsyncFunction("selectVoiceAudioEndpoint") { id: String, promise: Promise -> PhoneV2Calls.selectEndpoint(context, id, promise) }
      .runOnQueue(Queues.MAIN)
    // Settings voice preview.
    AsyncFunction("playVoicePreview") { id: String, promise: Promise ->
      PhoneVoicePreview.play(context, id, promise)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("stopVoicePreview") { PhoneVoicePreview.stop() }.runOnQueue(Queues.MAIN)
    // getPermissions only queries READ_CONTACTS without prompting. PhoneNativeModuleCapabilities
    // receives the result together with the promise.
    AsyncFunction("getCapabilities") { kind: String?, promise: Promise ->
      permissions.getPermissions(
        PhoneNativeModuleCapabilities(promise, this@PhoneNativeModule),
        Manifest.permission.READ_CONTACTS,
      )
    }.runOnQueue(Queues.MAIN)
    // This one prompts; the result goes to PhoneNativeModuleContactsPermission together with the
    // promise.
    AsyncFunction("requestContactsPermission") { promise: Promise ->
      permissions.askForPermissions(PhoneNativeModuleContactsPermission(promise), Manifest.permission.READ_CONTACTS)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("getContacts") { limit: Int ->
      require(limit in 1..10000) { "Contact limit must be an integer from 1 to 10000." }
      check(permissions.hasGrantedPermissions(Manifest.permission.READ_CONTACTS)) {
        "Grant contacts access before importing contacts."
      }
      // A new reader is built on each call from the current content resolver. The snapshot's
      // truncated flag is returned as is.
      val snapshot = PhoneContactReader(context.contentResolver).read(limit)
      mapOf(
        "contacts" to snapshot.contacts.map { it.toMap() },
        "truncated" to snapshot.truncated,
        "permission" to "granted",
      )
    }
    // A bounded page of device contacts, continued by cursor.
    AsyncFunction("getContactsPage") { limit: Int, cursor: String? ->
      require(limit in 1..10000) { "Contact page size must be an integer from 1 to 10000." }
      check(permissions.hasGrantedPermissions(Manifest.permission.READ_CONTACTS)) {
        "Grant contacts access before importing contacts."
      }
      // The cursor is passed through unchanged. JS continues by sending back the returned
      // nextCursor.
      val page = PhoneContactReader(context.contentResolver).page(limit, cursor)
      mapOf(
        "contacts" to page.contacts.map { it.toMap() },
        "permission" to if (permissions.hasGrantedPermissions(Manifest.permission.READ_CONTACTS)) {
          "granted"
        } else {
          "denied"
        },
        "nextCursor" to page.nextCursor,
      )
    }
    AsyncFunction("openContactEditor") { rawName: String, rawNumber: String, promise: Promise ->
      try {
        // This rejects while another editor is open. In that case contactEditorPromise belongs to
        // the other call, so the identity test in the catch leaves it in place.
        check(contactEditorPromise == null) { "Finish the current Contacts editor first." }
        // Validate the reviewed name and number before opening the editor.
        val draft = PhoneContactDraft.reviewed(rawName, rawNumber)
        val activity = appContext.currentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
          throw IllegalStateException("Open Phone in the foreground to review a device contact.")
        }
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, draft.name)
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, draft.number)
        // The promise is stored only after every check has passed. If startActivityForResult then
        // throws, the catch clears it again, because it is this call's promise.
        contactEditorPromise = promise
        activity.startActivityForResult(intent, contactEditorRequestCode)
      } catch (error: Exception) {
        if (contactEditorPromise === promise) contactEditorPromise = null
        // A missing message falls back to the generic text, and the code is always UNAVAILABLE.
        promise.reject("UNAVAILABLE", error.message ?: "The Contacts editor could not be opened.", error)
      }
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Kotlin map addition lets later maps win on duplicate keys, so incomingPresentationReady, added
   * last, overrides any same-named key from the engine.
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
    // A PhoneNativeException keeps its own code. Other failures take the caller's code, and a null
    // message takes the fallback.
    if (failure is PhoneNativeException) promise.reject(failure.code, failure.message ?: fallback, failure) else promise.reject(code, failure.message ?: fallback, failure)
  }

  private fun <T> coded(code: String, action: () -> T): T = try {
    action()
  } catch (failure: PhoneNativeException) {
    throw failure
  } catch (failure: Exception) {
    throw PhoneNativeException(code, failure.message ?: "The call action failed.", failure)
  }

  // Asks for the given permissions, plus call notifications on Android 13 and later,
  // then continues on the main thread whatever the result.
  private fun askWithCallNotifications(extra: Array<String>, then: () -> Unit) {
    // On API 34 with extra [RECORD_AUDIO], this asks for [RECORD_AUDIO, POST_NOTIFICATIONS]. On
    // API 31 with an empty extra, nothing is asked and then() runs synchronously on the caller's
    // thread instead of being posted.
    val needed = if (Build.VERSION.SDK_INT >= 33) arrayOf(*extra, "android.permission.POST_NOTIFICATIONS") else extra
    if (needed.isEmpty()) then()
    else permissions.askForPermissions({ _ -> Handler(Looper.getMainLooper()).post { then() } }, *needed)
  }
  /**
   * Below API 33 notifications need no runtime grant, so this is true.
   */
  fun callNotificationsGranted() =
    Build.VERSION.SDK_INT < 33 || permissions.hasGrantedPermissions("android.permission.POST_NOTIFICATIONS")

  fun capabilities(contactPermission: String?): Map<String, Any?> {
    // A safe cast, so a missing telecom service gives null rather than a ClassCastException.
    val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
    val hasTelecom = context.packageManager.hasSystemFeature("android.software.telecom")
    val roleManager =
      if (Build.VERSION.SDK_INT >= 29) context.getSystemService(RoleManager::class.java) else null
    // From API 29 availability comes from RoleManager's dialer role. Below that it needs both the
    // telecom feature and a telecom service.
    val dialerAvailable = if (Build.VERSION.SDK_INT >= 29) {
      roleManager?.isRoleAvailable(RoleManager.ROLE_DIALER) == true
    } else {
      hasTelecom && telecom != null
    }
    // From API 29 this is whether the app holds the dialer role. Below that it compares the
    // default dialer package with this package.
    val dialerEnabled = if (Build.VERSION.SDK_INT >= 29) {
      roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) == true
    } else {
      telecom?.defaultDialerPackage == context.packageName
    }
    // The on-device recognition check exists only from API 31, so older versions report false.
    val onDeviceSpeech = Build.VERSION.SDK_INT >= 31 &&
      SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
    // A missing binding or one without a credential reports transportConfigured as false.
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
    // The application context is taken once up front and is used after the prompt, when ending or
    // answering the call.
    val app = context.applicationContext
    val key = PhoneV2Calls.incomingKey()
    // With no incoming key, or an id the engine no longer owns, this rejects without showing a
    // prompt.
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
          // A microphone denial also ends the incoming call, so it doesn't keep ringing after the
          // answer failed.
          if (!permissions.hasGrantedPermissions("android.permission.RECORD_AUDIO")) {
            PhoneV2Calls.end(app, key)
            promise.reject("MICROPHONE_DENIED", "Allow microphone access to answer.", null)
            return@post
          }
          // On success the call engine settles the promise itself.
          PhoneV2Calls.answer(app, key, promise)
        } catch (failure: Exception) {
          // A PhoneNativeException thrown by the engine keeps its code; anything else becomes
          // CALL_FAILED.
          rejectCoded(promise, failure, "CALL_FAILED", "Could not answer the call.")
        }
      }
    }, "android.permission.RECORD_AUDIO")
  }
}
