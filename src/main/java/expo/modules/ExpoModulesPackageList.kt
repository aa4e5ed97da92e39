package expo.modules

import expo.modules.core.interfaces.Package

/** The Expo packages the app loads (autolinking). */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf()
}
