package app.phone.nativebridge

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Wraps a single content view; it is only measured and laid out
 * normally once attached to a window, otherwise the last measured
 * size is kept.
 */

class ComposeSlot(context: Context, content: View) : FrameLayout(context) {

  init {
    // Lets content draw outside the slot's bounds.
    clipChildren = false
    addView(
      content,
      LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
    )
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (isAttachedToWindow) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    } else {
      // While detached, the last measured size is kept within the spec; before any measure it is
      // 0x0, so EXACTLY 100 gives 100 and AT_MOST gives 0.
      setMeasuredDimension(
        resolveSize(measuredWidth, widthMeasureSpec),
        resolveSize(measuredHeight, heightMeasureSpec),
      )
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // While detached, children keep their old positions.
    if (isAttachedToWindow) {
      super.onLayout(changed, l, t, r, b)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Runs the pass that was skipped while detached.
    requestLayout()
  }
}
