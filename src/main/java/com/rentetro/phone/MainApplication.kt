/*
 * Boots React Native for the app process. The React host is built lazily from the autolinked
 * package list, while onCreate registers font family aliases, fixes the New Architecture release
 * level, then loads React Native and notifies Expo's lifecycle dispatcher in that order. Later
 * configuration changes are passed on to the same dispatcher after the platform has handled them.
 */
package com.rentetro.phone

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than in onCreate, so it reads applicationContext only once the
   * Application is attached and used.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(this.applicationContext, PackageList(this).packages)
  }

  override fun onCreate() {
    super.onCreate()

    // Register Google Sans Flex variable font aliases
    ReactFontManager.getInstance().run {
      // These aliases are registered before loadReactNative below, so each name already resolves
      // to its font resource before any JavaScript renders text.
      addCustomFont(this@MainApplication, "GoogleSansFlex", R.font.xml_google_sans_flex)
      addCustomFont(this@MainApplication, "GoogleSansFlex-Regular", R.font.xml_google_sans_flex_regular)
      addCustomFont(this@MainApplication, "GoogleSansFlex-Medium", R.font.xml_google_sans_flex_medium)
      addCustomFont(this@MainApplication, "GoogleSansFlex-SemiBold", R.font.xml_google_sans_flex_semi_bold)
      addCustomFont(this@MainApplication, "GoogleSansFlex-Bold", R.font.xml_google_sans_flex_bold)
    }

    // "stable".uppercase() yields "STABLE"; if the enum has no such name, valueOf throws and the
    // catch falls back to STABLE, so both paths set the same level.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Expo modules are told about app creation only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The superclass runs first, then Expo modules receive the same configuration.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
