// Stand-in for expo-modules-core (see README): the base class of the modules' native views.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when the view lays out its children itself rather than leaving them to the host's layout. */
  open val shouldUseAndroidLayout = false
}
