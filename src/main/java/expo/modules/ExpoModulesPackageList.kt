package expo.modules

import app.phone.nativebridge.PhoneContactDirectoryModule
import app.phone.nativebridge.PhoneContactsInputModule
import app.phone.nativebridge.PhoneNativeModule
import app.phone.nativebridge.PhoneV2Package
import expo.modules.callkittelecom.ExpoCallKitTelecomModule
import expo.modules.callkittelecom.ExpoCallKitTelecomPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** The Expo packages and modules the app loads (autolinking). */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf(PhoneV2Package(), ExpoCallKitTelecomPackage())

  /** The modules the Expo host creates, in this order. */
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> =
    listOf(
      PhoneNativeModule::class.java, PhoneContactDirectoryModule::class.java, PhoneContactsInputModule::class.java,
      ExpoCallKitTelecomModule::class.java,
    )
}
