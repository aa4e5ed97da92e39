/*
 * Tests the cookieMorph modifier by drawing a 100 px red box with Robolectric's native graphics.
 * render sets the props, advances the main looper in 16 ms frames and then snapshots the view. The
 * tests compare the center and corner pixels, and whole bitmaps, across the two shapes and across
 * the spring's progress.
 */
package app.phone.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.DynamicFromObject
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CookieMorphTest {
  /**
   * This is Compose state, so each assignment in render recomposes the box with the new props.
   */
  private val props = mutableStateOf(emptyMap<String, Dynamic>())
  private lateinit var view: View

  /** Shows a 100 px red box that wears cookieMorph(props). */
  @Before
  fun showBox() {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent {
      // The 100 px side is converted to dp so the box fills the 100x100 bitmap that render draws
      // into, at any density.
      val side = with(LocalDensity.current) { 100.toDp() }
      Box(Modifier.size(side).then(cookieMorph(props.value)).background(Color.Red))
    }
    // This is the ComposeView that setContent added under the content frame; render draws it
    // directly.
    view = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
  }

  /** Sets the props, runs [millis] of 16 ms frames and draws the box. */
  private fun render(millis: Long, vararg values: Pair<String, Any?>): Bitmap {
    props.value = values.associate { (key, value) -> key to DynamicFromObject(value) }
    // Integer division gives the frame count: 100 ms gives 6 frames, 160 gives 10 and 1000 gives
    // 62.
    repeat((millis / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  @Test
  fun cookieMorphClipsTheBoxToACircleOrTheCookie() {
    val circle = render(100, "cookie" to false, "animate" to false)
    val cookie = render(100, "cookie" to true, "animate" to false)
    for (shape in listOf(circle, cookie)) {
      // The center stays red for both shapes. The corner at (3,3) lies outside either clip and
      // stays transparent.
      assertEquals(AndroidColor.RED, shape.getPixel(50, 50))
      assertEquals(AndroidColor.TRANSPARENT, shape.getPixel(3, 3))
    }
    assertFalse(circle.sameAs(cookie))
  }

  @Test
  fun missingOrNullPropsShowTheCircleAndSpring() {
    val circle = render(100)
    val midway = render(160, "cookie" to true)
    val cookie = render(1000, "cookie" to true)
    // After 10 frames the spring sits between the two shapes and matches neither end.
    assertFalse(midway.sameAs(circle) || midway.sameAs(cookie))
    // Null props act like missing ones: springing back from the cookie for 1000 ms ends on the
    // circle.
    assertTrue(circle.sameAs(render(1000, "cookie" to null, "animate" to null)))
    // With animate false the cookie shows without the spring and matches the settled animated one.
    assertTrue(cookie.sameAs(render(100, "cookie" to true, "animate" to false)))
  }
}
