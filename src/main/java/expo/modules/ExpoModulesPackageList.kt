package expo.modules

import app.phone.nativebridge.PhoneContactDirectoryModule
import app.phone.nativebridge.PhoneContactsInputModule
import expo.modules.callkittelecom.ExpoCallKitTelecomModule
import expo.modules.callkittelecom.ExpoCallKitTelecomPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** The Expo packages and modules the app loads (autolinking). */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf(ExpoCallKitTelecomPackage())

  /** The modules the Expo host creates, in this order. */
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> =
    listOf(PhoneContactDirectoryModule::class.java, PhoneContactsInputModule::class.java, ExpoCallKitTelecomModule::class.java)
}
