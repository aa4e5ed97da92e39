package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/** The Expo packages and modules the app loads (autolinking). */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf()

  /** The modules the Expo host creates, in this order. */
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf()
}
