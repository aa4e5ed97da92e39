// Stand-in for the Expo host (see README): hands the application's lifecycle to the
// ApplicationLifecycleListeners of every package that ExpoModulesPackageList names.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener>? = null

  private fun listeners(application: Application): List<ApplicationLifecycleListener> =
    listeners ?: ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(application) }
      .also { listeners = it }

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners = null
    listeners(application).forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }
  }
}
