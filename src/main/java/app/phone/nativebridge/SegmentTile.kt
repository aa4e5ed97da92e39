package app.phone.nativebridge

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.LinearLayout

/**
 * Grouped tile whose inner corners spring from the inner radius toward the outer radius while
 * pressed. Outer corners stay fixed, and a tile alone in its group never animates. The spring only
 * starts on press when the tile is clickable; releasing always springs back.
 */
internal open class SegmentTile(context: Context) : LinearLayout(context) {
  private val shape = GradientDrawable()
  private val mask = GradientDrawable().apply { setColor(Color.WHITE) }

  // Ripple mask slot (not a background layer) to keep it bounded by our round rect.
  private val ripple = RippleDrawable(ColorStateList.valueOf(Color.TRANSPARENT), shape, mask)
  private val outer = dp(16).toFloat()
  private val inner = dp(4).toFloat()
  /**
   * Defaults describe a lone tile: all corners outer and no press animation.
   */
  private var first = true
  private var last = true
  private var morph = 0f
  /**
   * GradientDrawable corner pairs: indices 0–3 are top-left and top-right, 4–7 bottom-right and
   * bottom-left.
   */
  private val radii = FloatArray(8)
  private var animator: ValueAnimator? = null

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    background = ripple
    applyCorners()
  }

  fun setGroupPosition(first: Boolean, last: Boolean) {
    // Unchanged positions return early so a running spring is not cut short.
    if (first == this.first && last == this.last) return
    this.first = first
    this.last = last
    animator?.cancel()
    animator = null
    // A new position snaps to the resting shape instead of animating.
    morph = 0f
    applyCorners()
  }

  fun setTileColors(fill: Int, pressed: Int) {
    shape.setColor(fill)
    ripple.setColor(ColorStateList.valueOf(pressed))
  }

  override fun setPressed(pressed: Boolean) {
    // Read before super, which updates isPressed.
    val changed = pressed != isPressed
    super.setPressed(pressed)
    if (!changed || (first && last)) return
    if (!pressed || isClickable) {
      animator = springTo(morph, if (pressed) 1f else 0f, SpringInterpolator.expressive, animator) {
        morph = it
        applyCorners()
      }
    }
  }

  private fun applyCorners() {
    val fromTop = if (first) outer else inner
    val fromBottom = if (last) outer else inner
    // Inner edges grow by outer - inner: a middle tile goes from 4dp at rest to 16dp fully
    // pressed.
    val top = if (first) 0f else outer - inner
    val bottom = if (last) 0f else outer - inner
    val topRadius = fromTop + top * morph
    val bottomRadius = fromBottom + bottom * morph
    for (i in 0 until 4) radii[i] = topRadius
    for (i in 4 until 8) radii[i] = bottomRadius
    shape.cornerRadii = radii
    mask.cornerRadii = radii
  }
}
