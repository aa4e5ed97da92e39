/*
 * Draws a fast-scroll thumb that fades in when the list scrolls and fades out after 1200 ms of
 * idle, and lets the user drag it to seek. thumbTop maps the Host's offset, range and extent onto
 * the padded track. drag maps a touch y back to a 0..1 fraction that the Host seeks to, and the
 * label it returns is shown in a bubble while dragging. The spring-animated shown value gates
 * touches and scales the thumb's opacity. onListScrolled must be called on each list scroll for
 * the thumb to appear.
 */
package app.phone.nativebridge

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/** Minimal fast scroller: rounded thumb, drag bubble and trailing
 * fade. The host supplies list metrics and the seek action. */
class DirectoryFastScroller(context: Context) : View(context) {
  interface Host {
    /**
     * A null result means there is nothing to scroll, so the scroller fades out and ignores
     * touches.
     */
    fun scrollMetrics(): Triple<Int, Int, Int>? // offset, range, extent
    fun scrollToFraction(fraction: Float): String? // letter shown in bubble
  }
  var host: Host? = null
  /**
   * Visibility from 0 (hidden) to 1, driven by fade; a drag can start only at 0.5 or above.
   */
  private var shown = 0f
  private var animator: ValueAnimator? = null
  private var dragging = false
  private var letter: String? = null
  private val thumb = Paint(Paint.ANTI_ALIAS_FLAG)
  private val bubble = Paint(Paint.ANTI_ALIAS_FLAG)
  private val bubbleText =
      TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = directoryTypeface(500)
      }
  private val rect = RectF()
  private val path = Path()
  private val hideRunnable = Runnable { fade(false) }
  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  fun applyPalette(palette: DirectoryPalette) {
    thumb.color = palette.labelSecondary
    bubble.color = palette.primaryContainer
    bubbleText.color = palette.onPrimaryContainer
    bubbleText.textSize =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28f, resources.displayMetrics)
    invalidate()
  }

  fun onListScrolled() {
    val metrics = host?.scrollMetrics()
    if (metrics == null) {
      if (shown > 0f) fade(false)
      return
    }
    if (shown < 1f) fade(true)
    removeCallbacks(hideRunnable)
    // While dragging, the hide waits until the finger lifts, when ACTION_UP posts it again.
    if (!dragging) postDelayed(hideRunnable, 1200)
    invalidate()
  }

  private fun fade(show: Boolean) {
    // The spring starts from the current shown value, so reversing mid-fade does not jump.
    animator =
        springTo(shown, if (show) 1f else 0f, SpringInterpolator.effects, animator) {
          shown = it
          invalidate()
        }
  }

  private val thumbHeight get() = dp(48)

  private fun thumbTop(): Float {
    val (offset, total, extent) = host?.scrollMetrics() ?: return 0f
    val ratio =
        if (total <= extent) 0f else (offset.toFloat() / (total - extent)).coerceIn(0f, 1f)
    val track = height - paddingTop - paddingBottom - thumbHeight
    return paddingTop + ratio * track
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        if (shown < 0.5f || host?.scrollMetrics() == null) return false
        val top = thumbTop()
        val touchPad = dp(48)
        // The hit area is the rightmost 48 dp, reaching 16 dp above and below the thumb.
        val onThumb =
            event.x >= width - touchPad &&
                event.y >= top - dp(16) &&
                event.y <= top + thumbHeight + dp(16)
        if (!onThumb) return false
        dragging = true
        removeCallbacks(hideRunnable)
        // Keeps a scrolling parent from taking over the gesture once a drag begins.
        parent?.requestDisallowInterceptTouchEvent(true)
        drag(event.y)
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        if (!dragging) return false
        drag(event.y)
        return true
      }
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        if (!dragging) return false
        dragging = false
        letter = null
        postDelayed(hideRunnable, 1200)
        invalidate()
        return true
      }
    }
    return false
  }

  private fun drag(y: Float) {
    val track = height - paddingTop - paddingBottom - thumbHeight
    val fraction =
        if (track <= 0f) 0f
        else ((y - paddingTop - thumbHeight / 2) / track).coerceIn(0f, 1f)
    val label = host?.scrollToFraction(fraction)
    if (label != null && label != letter) {
      // Ticks only when the letter changes, not when the first letter appears.
      if (letter != null) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
      letter = label
    }
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    if (shown <= 0f) return
    val top = thumbTop()
    val width = dp(if (dragging) 8 else 4).toFloat()
    val right = this.width.toFloat() - dp(4)
    thumb.alpha = (255 * shown.coerceIn(0f, 1f) * if (dragging) 1f else 0.6f).toInt()
    rect.set(right - width, top, right, top + thumbHeight)
    canvas.drawRoundRect(rect, width / 2, width / 2, thumb)
    val letter = this.letter ?: return
    if (!dragging) return
    val size = dp(64).toFloat()
    // Keeps the 64 dp bubble entirely inside the view vertically.
    val centerY = (top + thumbHeight / 2).coerceIn(size / 2, height - size / 2)
    rect.set(
        right - width - dp(16) - size,
        centerY - size / 2,
        right - width - dp(16),
        centerY + size / 2,
    )
    val tail = dp(4).toFloat()
    path.rewind()
    path.addRoundRect(
        rect,
        floatArrayOf(size / 2, size / 2, size / 2, size / 2, tail, tail, size / 2, size / 2),
        Path.Direction.CW,
    )
    canvas.drawPath(path, bubble)
    canvas.drawText(
        letter,
        rect.centerX(),
        rect.centerY() - (bubbleText.descent() + bubbleText.ascent()) / 2,
        bubbleText,
    )
  }
}
