// Stand-in for the Expo host (see README): forwards the activity's calls to the wrapped delegate,
// and its lifecycle to the ReactActivityLifecycleListeners of every package that
// ExpoModulesPackageList names.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.PermissionListener
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  private val listeners: List<ReactActivityLifecycleListener> by lazy {
    ExpoModulesPackageList.getPackageList().flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactHost(): ReactHost? = delegate.reactHost

  override fun getCurrentReactContext(): ReactContext? = delegate.currentReactContext

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onResume() {
    delegate.onResume()
    listeners.forEach { it.onResume(activity) }
  }

  override fun onPause() {
    listeners.forEach { it.onPause(activity) }
    delegate.onPause()
  }

  override fun onDestroy() {
    listeners.forEach { it.onDestroy(activity) }
    delegate.onDestroy()
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    // Every listener hears the intent; the delegate takes it when none handled it.
    val handled = listeners.map { intent != null && it.onNewIntent(intent) }.any { it }
    return handled || delegate.onNewIntent(intent)
  }

  /**
   * Here `any` stops at the first listener that handles the back press, so later listeners never
   * hear it, and the delegate hears it only when no listener handled it. Expo's wrapper instead
   * calls every listener before combining their results, as onNewIntent above does.
   */
  override fun onBackPressed(): Boolean = listeners.any { it.onBackPressed() } || delegate.onBackPressed()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyUp(keyCode, event)

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyLongPress(keyCode, event)

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()

  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
}
