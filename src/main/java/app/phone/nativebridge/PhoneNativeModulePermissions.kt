package app.phone.nativebridge

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise

/** granted, denied or undetermined. */
private fun PermissionsResponse?.statusName(): String = this?.status?.name?.lowercase() ?: "undetermined"

/** Resolves the contacts permission that was asked for: granted, denied or undetermined. */
internal class PhoneNativeModuleContactsPermission(private val promise: Promise) : PermissionsResponseListener {
  override fun onResult(result: Map<String, PermissionsResponse>) =
    promise.resolve(result[Manifest.permission.READ_CONTACTS].statusName())
}

/** Resolves the device's capabilities once the contacts permission state is known. */
internal class PhoneNativeModuleCapabilities(
  private val promise: Promise,
  private val module: PhoneNativeModule,
) : PermissionsResponseListener {
  override fun onResult(result: Map<String, PermissionsResponse>) = try {
    promise.resolve(module.capabilities(result[Manifest.permission.READ_CONTACTS].statusName()))
  } catch (failure: Exception) {
    module.rejectCoded(promise, failure, PhoneNativeErrors.UNAVAILABLE, "Phone could not read this device's capabilities.")
  }
}

/** After the call-notification prompt: resolves whether call notifications may be posted. */
internal class PhoneNativeModuleCallPermission(
  private val promise: Promise,
  private val module: PhoneNativeModule,
) : () -> Unit {
  override fun invoke() = promise.resolve(module.callNotificationsGranted())
}

/**
 * After the microphone and call-notification prompt: connects the call with [captures], unless
 * the calling owner changed meanwhile or the microphone was refused.
 */
internal class PhoneNativeModuleConnect(
  private val ownerEpoch: Long,
  private val promise: Promise,
  private val module: PhoneNativeModule,
  private val captures: Map<String, Any?>,
) : () -> Unit {
  override fun invoke() {
    try {
      if (PhoneV2Calls.ownerEpoch() != ownerEpoch) {
        promise.reject(PhoneNativeErrors.VOICE_DISCONNECTED, "The calling account changed.", null)
      } else if (!module.permissions.hasGrantedPermissions(Manifest.permission.RECORD_AUDIO)) {
        promise.reject(PhoneNativeErrors.MICROPHONE_DENIED, "Allow microphone access to connect.", null)
      } else {
        PhoneV2Calls.connect(module.context, captures, promise)
      }
    } catch (failure: Exception) {
      module.rejectCoded(promise, failure, PhoneNativeErrors.CALL_FAILED, "Could not connect the call.")
    }
  }
}
