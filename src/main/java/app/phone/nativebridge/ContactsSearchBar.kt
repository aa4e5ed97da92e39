/*
 * Builds a vertical bar with a rounded search pill above a horizontally scrolling row of
 * single-choice filter chips; the pill holds the text field, a clear button and an overflow menu
 * slot. Text edits go straight to onQuery. A checked chip updates selectedFilter, restyles the row
 * and calls onFilter unless a programmatic change suppressed it; haptics fire only for real taps.
 * Colours stay unset until applyPalette runs. setScrolled springs a progress value that blends the
 * page and field colours, and drawStatusBarTint uses that blend to paint above the bar.
 */
package app.phone.nativebridge

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt

/** Search field plus a row of directory filter chips. */
class ContactsSearchBar(context: Context) : LinearLayout(context) {
    val search = EditText(context)
    val field = LinearLayout(context)
    private val clear = ImageButton(context)
    val overflow = ContactsOverflowButton(context)
    private val overflowSlot = ComposeSlot(context, overflow)
    private val chips = RadioGroup(context)
    private val chipScroll = HorizontalScrollView(context)
    /**
     * Keyed by filter id in option order; the check listener scans it to map a checked view id
     * back to a filter id.
     */
    internal val buttons = linkedMapOf<String, RadioButton>()
    private var options: List<DirectoryFilterValue> = defaultDirectoryFilters
    /**
     * Last value passed to setCount, kept so refreshTypography can rebuild the hint after a font
     * change.
     */
    private var count = 0
    /**
     * True around programmatic checks, so the check listener still updates state and styling but
     * skips onFilter.
     */
    private var suppressFilter = false
    /**
     * True only while FilterChip.performClick runs, which is how the listener tells a tap from a
     * programmatic check.
     */
    private var userChoice = false
    private var palette: DirectoryPalette? = null
    private val fieldShape = GradientDrawable()
    private val evaluator = ArgbEvaluator()
    private val extensionPaint = Paint()
    private val windowLocation = IntArray(2)
    private var scrollAnimator: ValueAnimator? = null
    /**
     * Zero means no tint, and drawStatusBarTint draws nothing in that case.
     */
    private var scrolledColor = 0
    /**
     * Spring output; it can leave the 0–1 range under overshoot, so applyScrolled clamps it before
     * use.
     */
    private var scrolledProgress = 0f
    private var scrolled = false

    var selectedFilter = "all"
        private set
    var onQuery: (String) -> Unit = {}
    var onFilter: (String) -> Unit = {}

    init {
        orientation = VERTICAL
        search.contentDescription = "Search contacts"
        search.isSingleLine = true
        // The pill owns the field treatment, so the framework's Material underline must go.
        search.background = null
        search.setPadding(dp(4), dp(16), dp(8), dp(16))
        search.inputType = InputType.TYPE_CLASS_TEXT
        search.imeOptions = EditorInfo.IME_ACTION_SEARCH
        search.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                dismissKeyboard()
                true
            } else {
                false
            }
        }
        // Runs on every change, including the empty string set by the clear button. Clear is made
        // INVISIBLE rather than GONE, so the field's width does not jump.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clear.visibility = if (s.isNullOrEmpty()) INVISIBLE else VISIBLE
                onQuery(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        clear.setImageResource(R.drawable.ms_close)
        clear.contentDescription = "Clear search"
        clear.scaleType = ImageView.ScaleType.CENTER
        clear.visibility = INVISIBLE
        clear.setOnClickListener {
            if (search.isEnabled) search.setText("")
        }
        field.orientation = HORIZONTAL
        field.gravity = Gravity.CENTER_VERTICAL
        val inset = dp(16)
        // The pill's start padding is this 68dp width less the 16dp side margin. That leaves 52dp
        // before the text starts.
        val magnifierWidth = (68 * resources.displayMetrics.density).roundToInt()
        field.setPadding(magnifierWidth - inset, 0, dp(4), 0)
        // The field itself is only a touch target; accessibility reaches the search box directly.
        field.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The keyboard is shown only if focus was actually taken, so a disabled or unfocusable
        // field opens nothing.
        field.setOnClickListener {
            if (!search.isEnabled) return@setOnClickListener
            if (search.requestFocus()) {
                context.getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(search, 0)
            }
        }
        field.addView(search, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        field.addView(clear, LayoutParams(dp(48), dp(48)))
        field.addView(overflowSlot, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // INVISIBLE keeps the slot's layout space until setMenu supplies items.
        overflowSlot.visibility = INVISIBLE
        addView(field, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            setMargins(inset, dp(4), inset, 0)
        })

        chips.orientation = HORIZONTAL
        chips.setPadding(dp(16), 0, dp(16), 0)
        chipScroll.isHorizontalScrollBarEnabled = false
        chipScroll.clipToPadding = false
        chipScroll.addView(chips, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(chipScroll, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // A cleared check reports an id that matches no chip, and the lookup returns early on it.
        // The same-id check keeps re-checks of the current chip from renotifying.
        chips.setOnCheckedChangeListener { _, checkedId ->
            val id = buttons.entries.firstOrNull { it.value.id == checkedId }?.key ?: return@setOnCheckedChangeListener
            if (id == selectedFilter) return@setOnCheckedChangeListener
            selectedFilter = id
            styleChips(animate = true)
            if (!suppressFilter) {
                if (userChoice) {
                    // SEGMENT_TICK is available only from API 34; older devices fall back to
                    // CONTEXT_CLICK.
                    chips.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            HapticFeedbackConstants.SEGMENT_TICK
                        } else {
                            HapticFeedbackConstants.CONTEXT_CLICK
                        },
                    )
                }
                onFilter(id)
            }
        }
        rebuildChips()
        refreshTypography()
    }

    /**
     * Hides the keyboard through the field's window token, then drops focus so the cursor goes
     * away.
     */
    fun dismissKeyboard() {
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(search.windowToken, 0)
        search.clearFocus()
    }

    /**
     * Replaces the filter row. Returns whether the active selection changed as a result.
     */
    fun setFilters(next: List<DirectoryFilterValue>): Boolean {
        if (next == options) return false
        val before = selectedFilter
        options = next
        rebuildChips()
        return selectedFilter != before
    }

    /**
     * Applies a selection by id, programmatically. [onFilter] is only notified when [notify]
     * is set.
     */
    fun select(filter: String, notify: Boolean = false) {
        // Unknown ids resolve to "all". The early return also requires the chip to be checked, so
        // a known but unchecked selection still gets re-checked.
        val resolved = if (filter in buttons) filter else "all"
        if (resolved == selectedFilter && buttons[resolved]?.isChecked == true) return
        suppressFilter = !notify
        // chips.check fires the check listener synchronously, so suppressFilter must be set around
        // this call.
        buttons[resolved]?.let { chips.check(it.id) }
        suppressFilter = false
    }

    fun setCount(value: Int) {
        count = value
        // The hint depends on both the count and the font scale, and refreshTypography recomputes
        // it the same way.
        search.hint = directorySearchHint(value, resources.configuration.fontScale)
    }

    fun setMenu(items: List<DirectoryMenuItem>) {
        overflow.items = items
        overflowSlot.visibility = if (items.isEmpty()) INVISIBLE else VISIBLE
    }

    /**
     * Chips built later copy search.isEnabled, so the field's state acts as the record for the
     * whole bar.
     */
    fun setInputsEnabled(enabled: Boolean) {
        search.isEnabled = enabled
        field.isEnabled = enabled
        clear.isEnabled = enabled
        buttons.values.forEach { it.isEnabled = enabled }
        field.alpha = if (enabled) 1f else 0.5f
        chips.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Rebuilds every chip from options, keeping the previous selection when its id still exists.
     */
    private fun rebuildChips() {
        val before = selectedFilter
        suppressFilter = true
        // Clears the check before removing the views, so the group keeps no checked id for a view
        // that is gone.
        chips.clearCheck()
        chips.removeAllViews()
        buttons.clear()
        options.forEachIndexed { index, option ->
            val chip = FilterChip(context).apply {
                // Each rebuild gets fresh unique view ids, which the check listener maps back
                // through buttons.
                id = View.generateViewId()
                text = option.label
                if (option.id == "all") contentDescription = "All contacts"
                // New chips follow setInputsEnabled, which the search field records.
                isEnabled = search.isEnabled
                // Selection is carried by icon and fill, not by the control.
                buttonDrawable = null
                gravity = Gravity.CENTER
                minHeight = dp(48)
                minWidth = dp(48)
                compoundDrawablePadding = dp(8)
            }
            chips.addView(chip, RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                if (index > 0) marginStart = dp(8)
            })
            buttons[option.id] = chip
        }
        val restored = if (before in buttons) before else "all"
        // selectedFilter is set before the check, so the listener sees the same id and returns
        // without notifying or restyling. styleChips below does the styling.
        selectedFilter = restored
        buttons[restored]?.let { chips.check(it.id) }
        suppressFilter = false
        refreshTypography()
        styleChips(animate = false)
    }

    /**
     * RadioButton's click checks the button synchronously, so the group listener runs while
     * userChoice is still true. The finally block resets the flag even if the click throws.
     */
    private inner class FilterChip(context: Context) : RadioButton(context) {
        override fun performClick(): Boolean {
            userChoice = true
            return try {
                super.performClick()
            } finally {
                userChoice = false
            }
        }
    }

    fun applyPalette(value: DirectoryPalette) {
        palette = value
        clear.imageTintList = ColorStateList.valueOf(value.labelSecondary)
        clear.background = RippleDrawable(ColorStateList.valueOf(value.pressed), null, null)
        search.setTextColor(value.label)
        search.setHintTextColor(value.labelSecondary)
        // The selection highlight uses the primary colour at alpha 0x66.
        search.highlightColor = ColorUtils.setAlphaComponent(value.primary, 0x66)
        // textCursorDrawable can only be set from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            search.textCursorDrawable = GradientDrawable().apply {
                setColor(value.primary)
                setSize(dp(2), 0)
            }
        }
        fieldShape.cornerRadius = dp(28).toFloat()
        field.background = fieldShape
        // Re-blends the field colour at the current scroll progress, so a palette change
        // mid-scroll keeps the right state.
        applyScrolled()
        overflow.scheme = value.scheme
        styleChips(animate = false)
    }

    /** Springs the scrolled treatment in or out. */
    fun setScrolled(value: Boolean) {
        if (value == scrolled) return
        scrolled = value
        // The spring starts from the current progress rather than an end value, so a reversal
        // mid-flight continues from the colours on screen.
        scrollAnimator = springTo(
            scrolledProgress,
            if (value) 1f else 0f,
            SpringInterpolator.effects,
            scrollAnimator,
        ) { progress ->
            scrolledProgress = progress
            applyScrolled()
        }
    }

    private fun applyScrolled() {
        val palette = palette ?: return
        // Progress swings past its ends under overshoot; the colours it carries must not.
        val fraction = scrolledProgress.coerceIn(0f, 1f)
        val page = evaluator.evaluate(fraction, palette.page, palette.scrolledPage) as Int
        setBackgroundColor(page)
        fieldShape.setColor(evaluator.evaluate(fraction, palette.field, palette.scrolledField) as Int)
        // Any fraction above zero publishes the blended page colour; at exactly zero the tint is
        // switched off.
        scrolledColor = if (fraction > 0f) page else 0
        // Ask the parent to repaint so the status bar tint follows.
        (parent as? View)?.invalidate()
    }

    /**
     * Extends the scrolled page colour up into the status bar region when the bar sits at the
     * top of the host. Called from the host during its draw; draws nothing otherwise.
     */
    fun drawStatusBarTint(host: View, canvas: Canvas) {
        // Here top is the view's own position; from the next line on, the local top holds the
        // status-bar inset instead.
        if (visibility != VISIBLE || top != 0 || scrolledColor == 0) return
        val top = ViewCompat.getRootWindowInsets(host)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: return
        host.getLocationInWindow(windowLocation)
        val window = windowLocation[1]
        // Draws only when the host sits just below the top of the window. For example, with a 24dp
        // inset, a window y of 0 draws nothing, and so does one more than 1dp past the inset.
        if (window <= 0 || window > top + dp(1)) return
        extensionPaint.color = scrolledColor
        // Extend the colour upward by the distance the host sits below the top of the window.
        canvas.drawRect(0f, -window.toFloat(), host.width.toFloat(), 0f, extensionPaint)
    }

    /**
     * Reapplies the text roles and heights for the current font scale; the chip part also runs
     * after each rebuild.
     */
    fun refreshTypography() {
        search.applyRole(DirectoryType.BODY_LARGE)
        search.hint = directorySearchHint(count, resources.configuration.fontScale)
        buttons.values.forEach { it.applyRole(DirectoryType.LABEL_LARGE) }
        // At font scale 1, 24 + 32 = 56, which gives 56dp. At 1.5, 24 × 1.5 + 32 = 68dp, so the
        // pill grows.
        field.minimumHeight = controlHeight(56, 24, 32)
        buttons.values.forEach { it.minimumHeight = controlHeight(48, 20, 24) }
    }

    private fun styleChips(animate: Boolean) {
        val palette = palette ?: return
        if (animate && animationsEnabled()) {
            // Animate the chips' bounds as their padding changes between states.
            TransitionManager.beginDelayedTransition(
                chips,
                ChangeBounds().setDuration(150L),
            )
        }
        // Each chip gets a new background and icon on every call. Only the selected chip gets the
        // tonal fill and check icon; the others get a 1dp outline.
        buttons.forEach { (id, button) ->
            val selected = id == selectedFilter
            button.setTextColor(if (selected) palette.onTonal else palette.labelSecondary)
            val fill = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(if (selected) palette.tonal else Color.TRANSPARENT)
                if (!selected) setStroke(dp(1), palette.outlineVariant)
            }
            // The opaque mask clips the ripple to the same rounded shape as the fill, which is
            // transparent on unselected chips.
            val mask = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(Color.WHITE)
            }
            // The fill is inset vertically, so the chip reads shorter without its hit target
            // shrinking.
            button.background = InsetDrawable(
                RippleDrawable(ColorStateList.valueOf(palette.pressed), fill, mask),
                0, dp(8), 0, dp(8),
            )
            button.setCompoundDrawablesRelative(
                if (selected) context.getDrawable(R.drawable.ms_check)?.mutate()?.apply {
                    setTint(palette.onTonal)
                    setBounds(0, 0, dp(18), dp(18))
                } else {
                    null
                },
                null,
                null,
                null,
            )
            // The icon eats into the label; pad unselected chips to match.
            button.setPaddingRelative(
                dp(if (selected) 8 else 16), dp(12),
                dp(16), dp(12),
            )
        }
    }

    /**
     * Takes the larger of the minimum and the scaled line height plus padding, both in dp, then
     * converts to pixels, truncating any fraction.
     */
    private fun controlHeight(minimum: Int, lineHeight: Int, padding: Int): Int = maxOf(
        minimum.toFloat(),
        lineHeight * resources.configuration.fontScale + padding,
    ).let { (it * resources.displayMetrics.density).toInt() }
}
