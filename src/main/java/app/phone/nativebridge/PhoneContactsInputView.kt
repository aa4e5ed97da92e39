/*
 * Hosts a contacts search bar and reports its query, filter and focus as input events tagged with
 * the current owner's tickets and a rising sequence. Props stage an owner, and finishProps hands
 * it to the lifetime, clearing the bar when select returns true. updateGate then enables the
 * inputs and registers the view with the input module. Events and snapshots need the owner
 * admitted for this view's id, window attachment and the enabled flag, and menus need the admitted
 * owner. Theme inputs are memoized, so the view repaints only when they change.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class PhoneContactsInputView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  internal val inputAppContext = appContext

  private val onInput by EventDispatcher<Map<String, Any>>()
  private val lifetime = PhoneContactsInputLifetime()
  private val bar = ContactsSearchBar(context)

  internal var enabled = false
  private var suppressInput = false
  private var sequence = 0L
  /**
   * Owner decoded from props, held until finishProps passes it to the lifetime.
   */
  private var stagedOwner: PhoneContactsInputOwner? = null
  /**
   * Set when bar.setFilters returns true; updateGate emits once for it after the view becomes
   * ready.
   */
  private var filterFallbackPending = false

  private var dark = false
  private var roleColors: Map<String, Int> = emptyMap()
  /**
   * Last dark flag and color map applied; null forces the next updateTheme to repaint.
   */
  private var themed: Pair<Boolean, Map<String, Int>>? = null
  private var directoryScrolled = false

  /**
   * Scans the registry on every read; null when no such module is registered.
   */
  private val inputModule: PhoneContactsInputModule?
    get() = inputAppContext.registry.registry.values
      .firstNotNullOfOrNull { it.module as? PhoneContactsInputModule }

  /**
   * Admission of this id, window attachment and the enabled prop must all hold before the inputs
   * are live.
   */
  private val inputReady
    get() = lifetime.admits(id) && isAttachedToWindow && enabled

  init {
    orientation = VERTICAL
    bar.search.setOnFocusChangeListener { _, _ -> emit() }
    bar.onQuery = { emit() }
    bar.onFilter = { emit() }
    bar.overflow.onSelect = { action ->
      val owner = lifetime.owner?.takeIf { inputReady }
      val module = inputModule
      if (owner != null && module != null) {
        // With an owner menu the action goes to the owner, otherwise to the fallback.
        if (module.menu(owner, id).isNotEmpty()) module.action(owner, id, action)
        else module.fallbackAction(action)
      }
    }
    addView(
      bar,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    )
    updateTheme()
    updateGate()
  }

  internal fun stageOwner(value: Map<String, Any?>?) {
    val owner = PhoneContactsInputOwner.decode(value)
    // A non-null map that fails to decode is ignored and keeps the previous staged owner; only a
    // null map clears it.
    if (value != null && owner == null) return
    stagedOwner = owner
  }

  internal fun setFilters(value: Any?) {
    if (bar.setFilters(decodeDirectoryFilters(value))) filterFallbackPending = true
  }

  internal fun setContactCount(value: Int) = bar.setCount(value)

  internal fun finishProps() {
    // When select returns true, the old text, focus and filter are wiped without events and
    // numbering restarts, so the next event carries sequence 1.
    if (lifetime.select(stagedOwner)) {
      clearPhysicalInput()
      sequence = 0L
      filterFallbackPending = false
    }
    updateGate()
  }

  internal fun setDirectoryScrolled(value: Boolean) {
    if (directoryScrolled == value) return
    directoryScrolled = value
    updateActions()
  }

  private fun clearPhysicalInput() {
    // The flag stops the focus, query and filter listeners from emitting while the bar is reset.
    suppressInput = true
    bar.dismissKeyboard()
    bar.search.setText("")
    bar.select("all")
    suppressInput = false
  }

  internal fun retireInput() {
    lifetime.retire()
    clearPhysicalInput()
    inputModule?.register(this, null)
    updateGate()
  }

  override fun setId(id: Int) {
    val previousId = getId()
    super.setId(id)
    // An id of zero or below counts as unset, so only a change away from an assigned id retires
    // the input.
    if (previousId > 0 && previousId != id) retireInput()
  }

  /**
   * Returns null unless the caller's owner and tag match the live state, so a mismatched request
   * gets no data.
   */
  internal fun snapshot(owner: PhoneContactsInputOwner, tag: Int): PhoneContactsInputSnapshot? =
    if (!inputReady || lifetime.owner != owner || id != tag) null
    else PhoneContactsInputSnapshot(
      sequence,
      bar.search.text?.toString() ?: "",
      bar.selectedFilter == "favorites",
      bar.search.hasFocus(),
      bar.selectedFilter
    )

  private fun updateGate() {
    // A pending filter change is emitted only once the gate is open, and then cleared.
    if (filterFallbackPending && inputReady) {
      filterFallbackPending = false
      emit()
    }
    bar.setInputsEnabled(inputReady)
    // Registers the owner only while the lifetime admits this id, otherwise null.
    inputModule?.register(this, lifetime.owner.takeIf { lifetime.admits(id) })
    updateActions()
  }

  // Without an admitted owner the bar shows no menu; otherwise the owner's
  // menu, or the fallback menu when the owner has none.
  internal fun updateActions() {
    val owner = lifetime.owner
    val seam = inputModule
    val items = when {
      owner == null || !lifetime.admits(id) -> emptyList()
      else -> seam?.menu(owner, id) ?: emptyList()
    }
    bar.setMenu(
      when {
        owner == null || !lifetime.admits(id) -> emptyList()
        items.isNotEmpty() -> items
        else -> seam?.fallbackMenu ?: emptyList()
      }
    )
    // The bar shows the scrolled look if either the prop or the module's fallback is scrolled.
    bar.setScrolled(directoryScrolled || seam?.fallbackScrolled == true)
  }

  private fun emit() {
    if (suppressInput || !inputReady) return
    val owner = lifetime.owner ?: return
    // The count rises before the module is notified and the event is sent, so both see the new
    // number.
    sequence += 1L
    inputModule?.notifyInputs()
    onInput(
      mapOf(
        "inputTicket" to owner.inputTicket,
        "inputGeneration" to owner.inputGeneration,
        "rendererTicket" to owner.rendererTicket,
        "scope" to owner.scope,
        "nativeTag" to id,
        "eventSequence" to sequence,
        "query" to (bar.search.text?.toString().orEmpty()),
        "favoritesOnly" to (bar.selectedFilter == "favorites"),
        "filter" to bar.selectedFilter,
        "editing" to bar.search.hasFocus()
      )
    )
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    bar.refreshTypography()
    updateTheme()
    updateGate()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    updateGate()
  }

  override fun dispatchDraw(canvas: Canvas) {
    bar.drawStatusBarTint(this, canvas)
    super.dispatchDraw(canvas)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Drop the theme memo so updateTheme repaints under the new configuration.
    themed = null
    bar.refreshTypography()
    updateTheme()
  }

  internal fun setDark(value: Boolean) {
    dark = value
    updateTheme()
  }

  internal fun setColors(value: Map<String, Any?>?) {
    roleColors = resolvedRoleColors(value)
    updateTheme()
  }

  private fun updateTheme() {
    val palette = dark to roleColors
    // An unchanged dark flag and color map skip the repaint.
    if (themed == palette) return
    themed = palette
    val colors = DirectoryPalette.resolve(context, dark, roleColors)
    setBackgroundColor(colors.page)
    bar.applyPalette(colors)
  }
}
