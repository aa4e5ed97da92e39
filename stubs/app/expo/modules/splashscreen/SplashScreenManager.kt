// Stand-in for expo-splash-screen (see README): no JavaScript runs here to hide a splash screen,
// so registering only records the activity that showed it.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered: WeakReference<Activity>? = null

  /** The activity that registered last, while it lives. */
  val activity: Activity? get() = registered?.get()

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }
}
