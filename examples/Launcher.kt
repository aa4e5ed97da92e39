// The program's start (see README): under Robolectric, Android creates the app from its manifest
// (MainApplication.onCreate, then MainActivity), as a device would. With no script it prints what
// is running, one JSON line.
//   mvn -q test -Dtest=Launcher
import com.rentetro.phone.MainActivity
import expo.modules.ExpoModulesPackageList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
    println(
      JSONObject()
        .put("application", app.javaClass.name)
        .put("activity", activity.javaClass.name)
        .put("state", activity.lifecycle.currentState.name)
        .put("mainComponent", activity.reactActivityDelegate.mainComponentName)
        .put("expoPackages", JSONArray(ExpoModulesPackageList.getPackageList().map { it.javaClass.name }))
    )
  }
}
