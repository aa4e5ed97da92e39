/*
 * Draws a Morph at one fixed progress as a Compose outline. It samples the morph's cubic curves
 * and scales them from unit space to the box being drawn. It then closes them into one generic
 * path.
 */
package app.phone.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.graphics.shapes.Morph

/**
 * `androidx.compose.ui.graphics.Shape` that renders a [Morph] between
 * two [androidx.graphics.shapes.RoundedPolygon]s at a single [progress].
 * Used by [cookieMorph] to drive
 * `MaterialShapes.Circle -> MaterialShapes.Cookie12Sided`.
 */


internal class MorphShape(
  private val morph: Morph,
  private val progress: Float,
) : Shape {
  override fun createOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
  ): Outline {
    val path: Path = Path().apply {
      morph.asCubics(progress).forEachIndexed { index, cubic ->
        if (index == 0) {
          // Only the first cubic needs a moveTo. Each later cubic begins at the previous one's end
          // anchor, which is where cubicTo leaves the pen.
          moveTo(cubic.anchor0X * size.width, cubic.anchor0Y * size.height)
        }
        // Every point is multiplied by width and height, so a point at (0.5, 0) in a 200 by 100
        // box lands at (100, 0).
        cubicTo(
          /* x1 = */ cubic.control0X * size.width,
          /* y1 = */ cubic.control0Y * size.height,
          /* x2 = */ cubic.control1X * size.width,
          /* y2 = */ cubic.control1Y * size.height,
          /* x3 = */ cubic.anchor1X * size.width,
          /* y3 = */ cubic.anchor1Y * size.height,
        )
      }
      // Closing joins the last anchor back to the first, so the outline encloses a filled region.
      close()
    }
    return Outline.Generic(path)
  }
}
