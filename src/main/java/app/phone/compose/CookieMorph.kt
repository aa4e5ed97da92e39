package app.phone.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.graphics.shapes.Morph
import com.facebook.react.bridge.Dynamic

/**
 * Material 3 Expressive "morph" driven by `{ cookie, animate }` props.
 *
 * Animates [MorphShape] between the built-in `MaterialShapes.Circle`
 * and `MaterialShapes.Cookie12Sided` shapes, rotating the content
 * 30 degrees in lockstep.
 *
 * One [Morph] per process is cached lazily in `circleToCookie`.
 */

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
private val circleToCookie by lazy {
  Morph(
    start = MaterialShapes.Circle.normalized(),
    end = MaterialShapes.Cookie12Sided.normalized(),
  )
}

@Composable
fun cookieMorph(params: Map<String, Dynamic>): Modifier {
  // A missing or null "cookie" prop shows the circle.
  val cookie = params["cookie"]?.takeUnless { it.isNull }?.asBoolean() ?: false
  // A missing or null "animate" prop means the change springs rather than jumps.
  val animate = params["animate"]?.takeUnless { it.isNull }?.asBoolean() ?: true

  // A damping ratio below 1 overshoots, so progress briefly leaves 0..1 and rotation passes 30
  // degrees.
  val state: State<Float> = animateFloatAsState(
    targetValue = if (cookie) 1f else 0f,
    animationSpec = if (animate) spring(dampingRatio = 0.6f, stiffness = 800f) else snap(),
    label = "phoneCookieMorph",
  )

  return Modifier.graphicsLayer {
    // The state is read inside the layer block, so animation frames redo only the layer, not
    // recomposition.
    val progress = state.value
    rotationZ = 30f * progress
    shape = MorphShape(circleToCookie, progress)
    // Without clip the shape would not cut the content.
    clip = true
  }
}
