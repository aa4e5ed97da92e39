/*
 * Draws a fixed placeholder of up to eight stacked rounded tiles, each holding a circle and two
 * bars. applyPalette sets both paints and invalidates. onDraw reuses one RectF, Path and radii
 * array for every row, so those fields are scratch state owned by drawing.
 */
package app.phone.nativebridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * Ghost contact rows: opaque cell-tone tiles with a soft avatar circle and two
 * name bars, shown while contacts are loading.
 */
internal class DirectorySkeletonView(context: Context) : View(context) {
    private val tile = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()
    private val radii = FloatArray(8)

    init {
        contentDescription = "Loading contacts"
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun applyPalette(palette: DirectoryPalette) {
        tile.color = palette.cell
        // Bones are the cell colour moved toward the secondary label colour, 16% in dark mode and
        // 10% otherwise.
        bone.color = ColorUtils.blendARGB(
            palette.cell,
            palette.labelSecondary,
            if (palette.dark) 0.16f else 0.10f,
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = dp(16)
        val rowHeight = dp(64)
        val gap = dp(2)
        val topPadding = dp(46)
        // The number of rows that fit below the top padding, capped at eight; a view shorter than
        // the padding gives a negative count, which is clamped to zero, so nothing is drawn.
        val capacity = ((height - topPadding) / (rowHeight + gap)).toInt().coerceIn(0, 8)
        for (i in 0 until capacity) {
            val first = i == 0
            val last = i == capacity - 1
            val lead = (if (first) dp(16) else dp(4)).toFloat()
            val trail = (if (last) dp(16) else dp(4)).toFloat()
            // Path radii come in x,y pairs from top-left clockwise, so the first four values set
            // the top corners: only the first tile gets a 16-radius top and only the last a
            // 16-radius bottom.
            for (c in 0 until 4) radii[c] = lead
            for (c in 4 until 8) radii[c] = trail
            val top = topPadding + i * (rowHeight + gap)
            rect.set(inset.toFloat(), top.toFloat(), (width - inset).toFloat(), (top + rowHeight).toFloat())
            path.rewind()
            path.addRoundRect(rect, radii, Path.Direction.CW)
            canvas.drawPath(path, tile)
            // Avatar circle.
            val cx = inset + dp(16) + dp(22).toFloat()
            val cy = top + rowHeight / 2f
            canvas.drawCircle(cx, cy, dp(22).toFloat(), bone)
            // Two name bars, widths varied per row.
            val textLeft = inset + dp(16) + dp(44) + dp(12).toFloat()
            val spanBase = width - textLeft - inset - dp(16)
            // Bar width factor cycles 0.55, 0.48, 0.41 by row index modulo 3, and the second bar
            // is 70% of the first.
            val variance = 0.55f - (i % 3) * 0.07f
            rect.set(textLeft, cy - dp(14), textLeft + spanBase * variance, cy - dp(4).toFloat())
            canvas.drawRoundRect(rect, dp(4).toFloat(), dp(4).toFloat(), bone)
            rect.set(textLeft, cy + dp(4), textLeft + spanBase * variance * 0.7f, cy + dp(12).toFloat())
            canvas.drawRoundRect(rect, dp(4).toFloat(), dp(4).toFloat(), bone)
        }
    }
}
