package app.phone.nativebridge

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import androidx.graphics.shapes.toPath

/**
 * Contact avatar: a shape that morphs between its resting pose and its favourite pose, filled
 * with the container colour and showing either a glyph or the initials. An optional photo is
 * clipped to the same shape and can fade in over it.
 */
class ContactAvatarView(context: Context) : View(context) {
    /** The bound contact id. */
    var key: String? = null
        private set

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private var shape = 0f
    private var shapeTarget = 0f
    private var shapeAnimator: ValueAnimator? = null

    private var photo: Bitmap? = null
    private var photoAlpha = 0f
    private var photoAnimator: ValueAnimator? = null

    private var initials = ""
    private var glyph: Drawable? = null // drawn instead of the initials when they are empty

    private val unitPath = Path()
    private val path = Path()
    private val matrix = Matrix()
    private val bounds = RectF()
    private val source = Rect()
    private val target = RectF()
    private var builtSize = -1
    private var builtShape = -1f

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        ink.typeface = directoryTypeface(500)
    }

    /**
     * Bind inputs; a changed [key] drops the previous contact's photo and snaps the shape.
     * Same-key calls animate a favourite change and otherwise keep the current state.
     * [unknown] is drawn, tinted to [inkColor], only when [initials] is empty.
     */
    fun bind(key: String, initials: String, container: Int, inkColor: Int, favourite: Boolean, unknown: Drawable?) {
        // Compare before overwriting key, since the snap, photo drop and animation choice below
        // all depend on whether the contact changed.
        val changedKey = key != this.key
        this.key = key
        this.initials = initials
        fill.color = container
        this.ink.color = inkColor
        this.glyph = unknown?.takeIf { initials.isEmpty() }?.also { it.setTint(inkColor) }
        this.ink.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            if (initials.length > 1) 16f else 18f,
            resources.displayMetrics,
        )

        val target = if (favourite) 1f else 0f
        // A favourite change on the same contact springs from the current shape value, so a
        // reversal mid-flight continues smoothly. The previous animator is handed to springTo.
        if (!changedKey && target != shapeTarget) {
            shapeAnimator = springTo(shape, target, SpringInterpolator.expressive, shapeAnimator) {
                shape = it
                invalidate()
            }
        } else if (changedKey) {
            // A new contact must not inherit the previous contact's motion, so any running spring
            // is stopped and the shape jumps straight to its pose.
            shapeAnimator?.cancel()
            shapeAnimator = null
            shape = target
        }
        shapeTarget = target
        if (changedKey) {
            photoAnimator?.cancel()
            photoAnimator = null
            photo = null
            photoAlpha = 0f
        }
        invalidate()
    }

    /** Assign or clear the photo; [fade] fades it in over the effects spring. */
    fun setPhoto(bitmap: Bitmap?, fade: Boolean) {
        // Identity check: rebinding the same bitmap keeps any fade in progress instead of
        // restarting it.
        if (bitmap === photo) return
        photo = bitmap
        photoAnimator?.cancel()
        photoAnimator = null
        when {
            bitmap == null -> photoAlpha = 0f
            fade -> photoAnimator = springTo(0f, 1f, SpringInterpolator.effects, null) {
                photoAlpha = it
                invalidate()
            }
            else -> photoAlpha = 1f
        }
        invalidate()
    }

    private fun ensurePath(diameter: Int) {
        // Clamped to -0.12..1.12 so spring overshoot past either pose still deforms a little. The
        // clamped value is also the cache key, so overshoot beyond that range reuses the cached
        // path.
        val morph = shape.coerceIn(-0.12f, 1.12f)
        // The path is rebuilt only when the size or the clamped morph changes.
        if (diameter == builtSize && morph == builtShape) return
        unitPath.rewind()
        AvatarShapes.morph.toPath(morph, unitPath)
        unitPath.computeBounds(bounds, true)
        // Stretch the morph's bounds to the view square.
        matrix.setRectToRect(bounds, RectF(0f, 0f, diameter.toFloat(), diameter.toFloat()), Matrix.ScaleToFit.FILL)
        unitPath.transform(matrix, path)
        builtSize = diameter
        builtShape = morph
    }

    override fun onDraw(canvas: Canvas) {
        // The avatar is the largest centred square. For a 100x60 view, diameter is 60 and the
        // canvas shifts by (20, 0).
        val diameter = minOf(width, height)
        if (diameter <= 0) return
        canvas.save()
        canvas.translate((width - diameter) / 2f, (height - diameter) / 2f)
        ensurePath(diameter)

        val photo = photo
        // Fill and label are skipped only once the photo is fully opaque, because at that point it
        // covers them completely.
        if (photo == null || photoAlpha < 1f) {
            canvas.drawPath(path, fill)
            val glyph = glyph
            if (glyph != null) {
                // Centre the glyph at half the avatar size.
                val half = diameter / 2
                // For diameter 44: half is 22, so the glyph spans 11..33 on both axes.
                val start = (diameter - half) / 2
                val end = (half + diameter) / 2
                glyph.setBounds(start, start, end, end)
                glyph.draw(canvas)
            } else if (initials.isNotEmpty()) {
                // Ascent is negative, so this moves the baseline down to centre the text
                // vertically. With ascent -14 and descent 4, centerY is diameter/2 + 5.
                val centerY = diameter / 2f - (ink.descent() + ink.ascent()) / 2f
                canvas.drawText(initials, diameter / 2f, centerY, ink)
            }
        }
        if (photo != null && photoAlpha > 0f) {
            canvas.save()
            canvas.clipPath(path)
            // Centre-crop to a square. A 200x100 photo uses source (50, 0, 150, 100).
            val side = minOf(photo.width, photo.height)
            source.set(
                (photo.width - side) / 2,
                (photo.height - side) / 2,
                (photo.width + side) / 2,
                (photo.height + side) / 2,
            )
            target.set(0f, 0f, diameter.toFloat(), diameter.toFloat())
            // Clamped so any overshoot still maps into the paint's 0..255 alpha range.
            photoPaint.alpha = (photoAlpha.coerceIn(0f, 1f) * 255).toInt()
            canvas.drawBitmap(photo, source, target, photoPaint)
            canvas.restore()
        }
        canvas.restore()
    }
}
