package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/** The React packages the app loads (autolinking). Expo's modules come through ExpoModulesPackageList. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
