/*
 * Builds a centered vertical empty-state column: an 80dp circle with a 40dp icon, a heading title,
 * a width-capped detail line and a pill-shaped action. The constructor lays out the views once,
 * applyType and applyPalette restyle them from DirectoryType roles and DirectoryPalette colors,
 * and bind sets the content and the action callback. Colors go into drawables that are already
 * attached as backgrounds, so a palette change reaches the views without rebuilding them.
 */
package app.phone.nativebridge

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt

/**
 * Empty-state view for the directory host: icon, title, detail and an
 * optional action. Text is supplied by [bind].
 */
@SuppressLint("ViewConstructor")
internal class DirectoryEmptyView(context: Context) : LinearLayout(context) {
    private val circle = View(context)
    private val glyph = ImageView(context)
    val title: TextView = TextView(context)
    val detail: TextView = TextView(context)
    val action: TextView = TextView(context)

    private val circleShape = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
    }
    private val actionShape = GradientDrawable().apply {
        // A radius far larger than half the view height fully rounds the ends, giving a pill shape
        // at any label width.
        cornerRadius = 999f
    }
    /**
     * The mask only bounds where the ripple draws; its white fill is never shown.
     */
    private val actionMask = GradientDrawable().apply {
        cornerRadius = 999f
        setColor(Color.WHITE)
    }
    /**
     * The ripple color starts transparent and gets its real value only when applyPalette runs.
     */
    private val actionRipple = RippleDrawable(
        ColorStateList.valueOf(Color.TRANSPARENT),
        actionShape,
        actionMask,
    )

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(24), dp(48), dp(24), dp(24))
        val iconContainer = FrameLayout(context)
        circle.background = circleShape
        iconContainer.addView(circle, FrameLayout.LayoutParams(dp(80), dp(80)))
        iconContainer.addView(glyph, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // The icon is decorative, so the container and its children are hidden from accessibility
        // services.
        iconContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(iconContainer, LayoutParams(dp(80), dp(80)).apply { bottomMargin = dp(16) })

        title.gravity = Gravity.CENTER
        // Marking the title as a heading lets screen-reader users jump straight to it.
        ViewCompat.setAccessibilityHeading(title, true)
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        detail.gravity = Gravity.CENTER
        detail.maxWidth = dp(360)
        addView(detail, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        action.gravity = Gravity.CENTER
        // The 48dp minimums keep the action a usable touch target even for a very short label.
        action.minHeight = dp(48)
        action.minWidth = dp(48)
        action.setPadding(dp(24), 0, dp(24), 0)
        action.background = actionRipple
        action.isFocusable = true
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })
    }

    fun applyType() {
        applyRole(title, DirectoryType.TITLE_LARGE)
        applyRole(detail, DirectoryType.BODY_MEDIUM)
        applyRole(action, DirectoryType.LABEL_LARGE)
    }

    fun applyPalette(palette: DirectoryPalette) {
        circleShape.setColor(palette.fill)
        glyph.imageTintList = ColorStateList.valueOf(palette.labelSecondary)
        title.setTextColor(palette.label)
        detail.setTextColor(palette.labelSecondary)
        actionShape.setColor(palette.tonal)
        actionRipple.setColor(ColorStateList.valueOf(
            ColorUtils.setAlphaComponent(palette.onTonal, (255 * 0.10f).roundToInt()),
        ))
        action.setTextColor(palette.onTonal)
    }

    fun bind(
        icon: Int,
        title: String,
        detail: String,
        action: String?,
        onAction: (() -> Unit)?,
    ) {
        glyph.setImageResource(icon)
        this.title.text = title
        this.detail.text = detail
        // With GONE, an empty detail takes no space, so the action's 16dp margin sits directly
        // below the title.
        this.detail.visibility = if (detail.isEmpty()) GONE else VISIBLE
        this.action.text = action.orEmpty()
        // Null when no action label is given, which clears any earlier description.
        this.action.contentDescription = action
        // The action shows only when both a label and a callback are given; a label without a
        // callback stays hidden.
        this.action.visibility = if (action != null && onAction != null) VISIBLE else GONE
        // A null callback passes null here, which removes the listener from any earlier bind.
        this.action.setOnClickListener(onAction?.let { callback -> View.OnClickListener { callback() } })
    }
}
