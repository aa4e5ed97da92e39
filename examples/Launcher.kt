// The program's start (see README): under Robolectric, Android creates the app from its manifest
// (MainApplication.onCreate, then MainActivity), as a device would, then the Expo host creates the
// modules that ExpoModulesPackageList names. With no script it prints what is running, one JSON
// line; with -Dscript=FILE it runs that script (see Script.kt), one JSON line per result and event.
//   mvn -q test -Dtest=Launcher [-Dscript=examples/contacts.json]
import com.rentetro.phone.MainActivity
import expo.modules.ExpoModulesPackageList
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class Launcher {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
    val script = Script(controller) { println(it) }
    println(
      JSONObject()
        .put("application", app.javaClass.name)
        .put("activity", activity.javaClass.name)
        .put("state", activity.lifecycle.currentState.name)
        .put("mainComponent", activity.reactActivityDelegate.mainComponentName)
        .put("expoPackages", JSONArray(ExpoModulesPackageList.getPackageList().map { it.javaClass.name }))
        .put("expoModules", JSONArray(script.expo.registry.registry.keys)),
    )
    System.getProperty("script")?.let { script.run(JSONArray(File(it).readText())) }
  }
}
