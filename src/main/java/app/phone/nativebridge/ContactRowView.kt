package app.phone.nativebridge

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * The directory contact row: a leading avatar, a name over an optional detail line with an
 * optional trailing line glyph on the name, and an optional trailing badge capsule.
 */
internal class ContactRowView(context: Context) : SegmentTile(context) {
    val avatar = ContactAvatarView(context)
    private val name = TextView(context)
    private val detail = TextView(context)
    private val badge = TextView(context)
    private val badgeShape = GradientDrawable()

    // Cached line-indicator drawables, one per icon name.
    private val lineGlyphs = LinkedHashMap<String, Drawable>()
    private var lineColor = 0
    private var lineIcon: String? = null
    private var touchX = 0f
    private var touchY = 0f
    private var touchedAt = 0L

    // Id of the registered favourite accessibility action; -1 while none is registered.
    private var favouriteAction = -1

    init {
        badgeShape.cornerRadius = dp(this, 12).toFloat()
        setPadding(dp(this, 16), dp(this, 10), dp(this, 16), dp(this, 10))
        minimumHeight = dp(this, 64)
        addView(avatar, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)).apply {
            marginEnd = dp(this@ContactRowView, 12)
        })
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Labels are the row's content, not separate accessibility nodes.
                for (label in listOf(name, detail)) {
                    label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    label.ellipsize = TextUtils.TruncateAt.END
                    addView(label, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ))
                }
                // Spacing before the name's trailing line glyph.
                name.compoundDrawablePadding = dp(this@ContactRowView, 6)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        badge.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        badge.background = badgeShape
        badge.setPadding(dp(this, 10), dp(this, 4), dp(this, 10), dp(this, 4))
        badge.maxLines = 1
        addView(badge, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(this@ContactRowView, 12) })
    }

    /**
     * Recorded here, ahead of the children, so the point is kept even when a child consumes the
     * touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchX = event.x
            touchY = event.y
            touchedAt = SystemClock.uptimeMillis()
        }
        return super.dispatchTouchEvent(event)
    }

    /** The last touch-down point in the row, or null if it is two seconds old or older. */
    fun recentTouch(): Pair<Float, Float>? =
        if (SystemClock.uptimeMillis() - touchedAt < 2_000L) touchX to touchY else null

    /** Replace the row's favourite accessibility action; a null [label] leaves none. */
    fun setFavouriteAction(label: String?, perform: () -> Boolean) {
        // The previous action is removed first. Otherwise each call would add another favourite
        // action to the row.
        if (favouriteAction != -1) ViewCompat.removeAccessibilityAction(this, favouriteAction)
        // A null label registers nothing, and -1 marks that no action is registered.
        favouriteAction = label?.let { ViewCompat.addAccessibilityAction(this, it) { _, _ -> perform() } } ?: -1
    }

    /**
     * Re-type the labels, lift the one-line cap at large font scales and resize the avatar
     * to [avatarDiameter].
     */
    fun applyType(avatarDiameter: Int, fontScale: Float) {
        applyRole(this.name, DirectoryType.TITLE_MEDIUM, true)
        applyRole(detail, DirectoryType.BODY_MEDIUM, true)
        applyRole(badge, DirectoryType.LABEL_MEDIUM)
        // From 1.4x font scale upward, name and detail wrap without a line limit. Below that they
        // stay on one ellipsized line.
        val lines = if (fontScale >= 1.4f) Int.MAX_VALUE else 1
        name.maxLines = lines
        detail.maxLines = lines
        val params = avatar.layoutParams as LinearLayout.LayoutParams
        // Layout params are reassigned only when the size differs, so rebinding at the same
        // diameter requests no layout pass.
        if (params.width != avatarDiameter) {
            params.width = avatarDiameter
            params.height = avatarDiameter
            avatar.layoutParams = params
        }
    }

    fun applyPalette(palette: DirectoryPalette) {
        setTileColors(palette.cell, palette.pressed)
        name.setTextColor(palette.label)
        detail.setTextColor(palette.labelSecondary)
        badge.setTextColor(palette.warning)
        badgeShape.setColor(palette.warningSoft)
        // The glyph goes with its record, so the next bind sets and re-tints it, or leaves none.
        name.setCompoundDrawablesRelative(null, null, null, null)
        lineIcon = null
    }

    /**
     * Bind [contact] into the row. A negative [hue] leaves the avatar without initials;
     * [unknown] is the avatar's placeholder glyph for contacts without initials.
     */
    fun bind(contact: DirectoryContactValue, first: Boolean, last: Boolean, palette: DirectoryPalette, hue: Int, unknown: Drawable?) {
        setGroupPosition(first, last)
        val (container, ink) = palette.avatar(hue)
        // An empty string here makes the avatar show the unknown glyph instead.
        val initials = if (hue < 0) "" else PhoneContactAvatarColumn.initials(contact.name)
        avatar.bind(contact.id, initials, container, ink, contact.favorite, unknown)
        name.text = contact.name
        detail.text = contact.detail
        // An empty detail is removed from layout so the name sits alone beside the avatar.
        detail.visibility = if (contact.detail.isEmpty()) View.GONE else View.VISIBLE
        setLineGlyph(contact.lineIcon, palette.line(contact.lineTone))
        badge.text = contact.badge ?: ""
        // Both null and empty badges are hidden.
        badge.visibility = if (contact.badge.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Name-trailing line-indicator glyph, tinted to [color]. Drawables are cached per icon
     * name; nothing changes when icon and color are the same as last time.
     */
    private fun setLineGlyph(icon: String?, color: Int) {
        if (icon == lineIcon && color == lineColor) return
        lineIcon = icon
        lineColor = color
        val drawable = icon?.let { key ->
            lineGlyphs[key] ?: run {
                // Unknown names yield no glyph and are never cached, so the lookup repeats on each
                // bind that reaches it.
                val resource = lineResource(key) ?: return@run null
                // Mutate before tinting so the shared drawable state stays untouched.
                val mutated = context.getDrawable(resource)?.mutate()
                if (mutated != null) {
                    // Compound drawables are drawn at their own bounds, so a fixed 15dp square is
                    // set once here.
                    mutated.setBounds(0, 0, dp(this, 15), dp(this, 15))
                    lineGlyphs[key] = mutated
                }
                mutated
            }
        }
        // The cached instance is tinted on every change, so the cache stays valid across palette
        // and tone changes.
        drawable?.setTint(color)
        name.setCompoundDrawablesRelative(null, null, drawable, null)
    }

    // Maps a line icon name to its drawable; unknown names get no glyph.
    private fun lineResource(icon: String): Int? = when (icon) {
        "shopping_bag" -> R.drawable.ms_shopping_bag
        "flight" -> R.drawable.ms_flight
        "home" -> R.drawable.ms_home
        "work" -> R.drawable.ms_work
        "sim_card" -> R.drawable.ms_sim_card
        else -> null
    }
}
