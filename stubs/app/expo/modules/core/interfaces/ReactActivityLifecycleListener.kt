// Stand-in for expo-modules-core (see README): what a package hears of the main activity.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity) {}

  fun onPause(activity: Activity) {}

  fun onDestroy(activity: Activity) {}

  /** Returns true when the listener handled the intent. */
  fun onNewIntent(intent: Intent): Boolean = false

  /** Returns true when the listener handled the back press. */
  fun onBackPressed(): Boolean = false
}
