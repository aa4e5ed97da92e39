/*
 * Helpers for directory rows: cached weighted typefaces, applying a DirectoryType's size, weight,
 * tracking and line height to a TextView across API levels, dp conversion, and a float animation
 * driven by a SpringInterpolator. The @JvmName functions let Java callers reach the extensions as
 * plain static calls.
 */
package app.phone.nativebridge

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Each weight's Typeface is built once and reused.
 */
private val weightedTypefaces = mutableMapOf<Int, Typeface>()

internal fun directoryTypeface(weight: Int): Typeface =
  weightedTypefaces.getOrPut(weight) {
    // On P and later the exact weight is used; before that only weights of 500 or more get the
    // medium family.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Typeface.create(Typeface.DEFAULT, weight, false)
    } else if (weight >= 500) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
  }

internal fun TextView.applyRole(role: DirectoryType, fitLine: Boolean = false) {
  includeFontPadding = false
  setTextSize(TypedValue.COMPLEX_UNIT_SP, role.size)
  typeface = directoryTypeface(role.weight)
  // Letter spacing is in ems, so tracking 0.5 at size 14 gives about 0.036.
  letterSpacing = role.tracking / role.size
  val lineHeightPx =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, role.line, resources.displayMetrics).toInt()
  when {
    Build.VERSION.SDK_INT >= 34 -> setLineHeight(TypedValue.COMPLEX_UNIT_SP, role.line)
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> lineHeight = lineHeightPx
    else -> {
      val metrics = paint.fontMetricsInt
      // Before P, the gap between the line height and the font's ascent-to-descent height is added
      // as extra spacing.
      setLineSpacing((lineHeightPx - (metrics.descent - metrics.ascent)).toFloat(), 1f)
    }
  }
  // Spread the spare line height around the glyphs so a single line fills its role height.
  if (fitLine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val metrics = paint.fontMetricsInt
    val extra = maxOf(0, lineHeightPx - (metrics.bottom - metrics.top))
    // An odd pixel goes on top: extra 5 gives 3 above and 2 below.
    firstBaselineToTopHeight = -metrics.top + (extra + 1) / 2
    lastBaselineToBottomHeight = metrics.bottom + extra / 2
  }
}

/**
 * Truncates, so 1.5 at density 2.75 gives 4.125 and then 4.
 */
internal fun View.dp(value: Float): Int =
  (value * resources.displayMetrics.density).toInt()

internal fun View.dp(value: Int): Int = dp(value.toFloat())

@JvmName("dpOf")
internal fun dp(view: View, value: Int): Int = view.dp(value)

@JvmName("applyRoleTo")
internal fun applyRole(view: TextView, role: DirectoryType, fitLine: Boolean = false) = view.applyRole(role, fitLine)

internal fun animationsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

internal fun springTo(
  current: Float,
  target: Float,
  spring: SpringInterpolator,
  previous: ValueAnimator?,
  update: (Float) -> Unit,
): ValueAnimator? {
  // Cancelled first so an older animation cannot keep calling update.
  previous?.cancel()
  // With animations off or no distance to move, the value jumps to target and no animator is
  // returned.
  if (!animationsEnabled() || current == target) {
    update(target)
    return null
  }
  return ValueAnimator.ofFloat(current, target).apply {
    duration = spring.durationMs
    interpolator = spring
    addUpdateListener { update(it.animatedValue as Float) }
    start()
  }
}
