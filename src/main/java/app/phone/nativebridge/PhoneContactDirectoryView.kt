/*
 * Shows a searchable contacts directory: a search bar above a RecyclerView of section headings and
 * contact rows, followed by management rows (empty state, saved legacy favorites, consent note),
 * with a skeleton, fast scroller, long-press row menu and floating create button layered over the
 * list. Props arrive through the stage methods and take effect in finishProps; rows come either
 * from snapshots or from an upload-and-token row transport held in rowStore. A
 * PhoneDirectorySession owns search, filter, readiness and admission state, projects rows on a
 * shared single background thread, and answers on the main thread through the DirectoryRenderPort
 * callbacks (management, gate, submit, afterLayout). Taps become bindings that session.request
 * turns into onAction events. Theme and typography changes bump generation counters, so a holder
 * restyles or retypes only when its generation is stale.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.types.TypeConverterProviderImpl
import expo.modules.kotlin.types.obtainTypeConverter
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Also acts as the fast scroller's host, answering scrollMetrics and scrollToFraction.
 */
class PhoneContactDirectoryView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  DirectoryFastScroller.Host {
  override val shouldUseAndroidLayout = true

  /**
   * onAction carries whatever session.request builds for a tapped binding; the two transport
   * events report a token that could not be resolved and each newly admitted row context.
   */
  private val onAction by MapEventDispatcher()
  private val onRowTransportError by
    EventDispatcher<Map<String, Any?>>()
  private val onRowTransportReady by
    EventDispatcher<Map<String, Any?>>()

  /**
   * Projection results are posted through this handler because the worker thread must not touch
   * views.
   */
  private val main = Handler(Looper.getMainLooper())
  private val recordContext = appContext
  /**
   * The lambda reads the view id at trace time, so traces follow the current native tag.
   */
  private val bodyTrace =
    PhoneDirectoryBodyTrace.android(context) { id }
  private val gateTrace = PhoneDirectoryGateTrace.android(context)
  /**
   * Shared with the row store, the session and the projection worker; the view itself adds
   * "rowUploadCalls", "rowTokenSetters" and "contactBinds".
   */
  private val counters = DirectoryCounters()
  /**
   * Set from outside through setAdmitted; when false, uploads throw, finishProps clears
   * transported rows and the external input is detached.
   */
  private var admitted = true
  private val rowStore by lazy {
    PhoneDirectoryRowStore(::decodeDirectoryRows, counters)
  }
  private val inputSelection = PhoneDirectoryInputSelection()
  /**
   * Registered with an input module only by synchronizeExternalInput and removed on detach,
   * retirement or when the selection is retired.
   */
  private val inputObserver = object : PhoneContactsInputObserver {
    override fun contactsInputDidChange() = synchronizeExternalInput()

    override fun contactsInputMenu(
      owner: PhoneContactsInputOwner,
      nativeTag: Int,
    ): List<DirectoryMenuItem> {
      // A menu is served only to the exact owner and native tag now selected, and only while
      // inputRowTag still equals this view's id; every other caller gets an empty list.
      return if (
        externalInput?.owner != owner ||
        externalInput?.nativeTag != nativeTag ||
        inputRowTag != id
      ) {
        emptyList()
      } else {
        menuItems()
      }
    }

    override fun contactsInputAction(
      owner: PhoneContactsInputOwner,
      nativeTag: Int,
      action: String,
    ) = inputAction(owner, nativeTag, action)
  }
  /**
   * Captured from the view id the first time a selected input is synchronized; if the id later
   * differs, attachment and input actions are refused.
   */
  private var inputRowTag: Int? = null
  /**
   * Null when the controls map lacks a Boolean "externalInputVisible"; then bar visibility falls
   * back to whether an input is selected.
   */
  private var externalInputVisible: Boolean? = null
  private var listScrolled = false
  private var dark = false
  private var transportSelected = false
  private var transportSupported = false
  private var transportRetired = false
  /**
   * stageRowToken only records the token and marks it dirty; applyRowToken consumes it once per
   * finishProps. Null pending means the prop was absent, an empty map means it was malformed.
   */
  private var rowTokenDirty = false
  private var pendingRowToken: Map<String, Any?>? = null
  /**
   * The token whose rows are currently staged in the session; a repeated identical token is not
   * restaged.
   */
  private var appliedRowToken: String? = null
  private var observedInputModule: PhoneContactsInputModule? = null
  /**
   * The last accepted selection and its snapshot, handed back to selection.accepts as the previous
   * state and compared in inputActionsReady.
   */
  private var appliedInput:
    Pair<PhoneDirectoryExternalInput, PhoneContactsInputSnapshot>? =
      null
  /**
   * actionsReady comes from the session's gate; createReady is the last readiness applied to the
   * create button, so it is only shown or hidden on a change.
   */
  private var actionsReady = false
  private var createReady = false
  /**
   * Layout listeners from afterLayout that have not fired yet, kept so clearing or detaching can
   * remove them before their completions run.
   */
  private val pendingLayouts = mutableSetOf<View.OnLayoutChangeListener>()
  private val session by lazy {
    // Built lazily with a row decoder, a controls decoder, a projection scheduler and the render
    // port below.
    PhoneDirectorySession(
      ::decodeDirectoryRows,
      { raw ->
        val decoded =
          requireNotNull(
            TypeConverterProviderImpl.obtainTypeConverter<DirectoryControls>().convert(raw, recordContext),
          )
        // payloads without a protocol version predate the readiness flags
        val versioned = raw.containsKey("protocolVersion")
        // Example: a payload without "protocolVersion" yields displayReady and ready both true
        // whatever it decoded. Filters are re-encoded as id/label maps and passed through
        // decodeDirectoryFilters.
        DirectoryControlValue(
          if (versioned) decoded.displayReady else true,
          if (versioned) decoded.ready else true,
          decoded.importAvailable,
          decoded.emptyMessage,
          decoded.consentText,
          decoded.importing,
          decoded.duplicateCount,
          decoded.legacyNames.toList(),
          decoded.favoritesError,
          decoded.shared,
          decodeDirectoryFilters(decoded.filters.map { mapOf("id" to it.id, "label" to it.label) }),
          decoded.contactCount,
        )
      },
      { work, completed ->
        task?.cancel(true)
        task =
          worker.submit {
            // An interrupt before or after projecting drops the result, so a cancelled task posts
            // nothing.
            if (Thread.currentThread().isInterrupted) return@submit
            val result =
              PhoneDirectorySession.project(work, counters)
            if (!Thread.currentThread().isInterrupted) {
              // completed runs on the main thread because it leads to submit, which updates
              // adapters.
              main.post { completed(result) }
            }
          }
      },
      object : DirectoryRenderPort {
        // Stores controls and the management binding, then rebuilds the overflow menu, filter
        // chips, count, management rows and create button, and finally rebinds visible holders so
        // they pick up the new state.
        override fun management(
          controls: DirectoryControlValue,
          binding: DirectoryBinding,
        ) {
          this@PhoneContactDirectoryView.controls = controls
          managementBinding = binding
          bar.setMenu(menuItems())
          // A selection that fell back to "all" reaches the session after this pass, as a tap would.
          if (bar.setFilters(controls.filters)) post { bar.onFilter(bar.selectedFilter) }
          bar.setCount(controls.contactCount)
          // Lets the external input module query menus again through inputObserver.
          observedInputModule?.refreshActions()
          applyManagement()
          updateCreateButton()
          refreshAttached()
        }

        // actionsReady drives row enabling, dimming and the create button, so visible holders are
        // rebound after it changes; the trace records diagnostics after every gate.
        override fun gate(
          contentReady: Boolean,
          actionReady: Boolean,
          inputReady: Boolean,
        ) {
          actionsReady = actionReady
          // Invisible rather than gone, so the list still lays out while its content is not shown.
          list.visibility = if (contentReady) View.VISIBLE else View.INVISIBLE
          bar.setInputsEnabled(inputReady)
          updateCreateButton()
          refreshAttached()
          gateTrace.record(::getDiagnostics)
        }

        // Flattens sections into one heading plus its rows, with titles kept parallel to adapter
        // positions. Example: sections A with two rows and B with one give items [heading A, a1,
        // a2, heading B, b1] and titles [A, A, A, B, B].
        override fun submit(
          result: DirectoryResult,
          committed: () -> Unit,
        ) {
          this@PhoneContactDirectoryView.result = result
          // When this returns true, typeGeneration is bumped so contact holders reapply type with
          // the new avatar diameter.
          if (measureAvatarColumn()) typeGeneration += 1
          val items = mutableListOf<Item>()
          val titles = mutableListOf<String>()
          result.sections.forEach { section ->
            items += Item("heading:${section.title}", Kind.HEADING, section.title, first = items.isEmpty())
            titles += section.title
            section.rows.forEachIndexed { index, contact ->
              items +=
                Item(
                  contact.id,
                  Kind.CONTACT,
                  contact.name,
                  contact.detail,
                  contact,
                  DirectoryBinding(result.token, "select", contact.id),
                  first = index == 0,
                  last = index == section.rows.lastIndex,
                )
              titles += section.title
            }
          }
          sectionTitles = titles
          // committed runs only after the diff is applied, after management rows are rebuilt and
          // the skeleton starts hiding.
          adapter.submitList(items) {
            applyManagement()
            hideSkeleton()
            committed()
          }
        }

        override fun afterLayout(completed: () -> Unit) {
          // A one-shot listener: it removes itself from the list and from pendingLayouts before
          // calling completed, so completed runs at most once.
          val listener =
            object : View.OnLayoutChangeListener {
              override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
              ) {
                list.removeOnLayoutChangeListener(this)
                pendingLayouts.remove(this)
                completed()
              }
            }
          pendingLayouts += listener
          list.addOnLayoutChangeListener(listener)
          // Requesting layout makes sure a layout pass happens, so the listener fires even if
          // nothing else changed.
          list.requestLayout()
        }

        override fun scrollToStart() = list.scrollToPosition(0)
      },
      counters,
    )
  }
  /**
   * The (dark, colors) pair last applied; setting it to null forces the next updateTheme to
   * rebuild.
   */
  private var themed: Pair<Boolean, Map<String, Int>>? = null
  /**
   * Holders store these values at bind time; a mismatch means their colors or typography are
   * stale.
   */
  private var themeGeneration = 0
  private var typeGeneration = 0
  private var roleColors = emptyMap<String, Int>()
  /**
   * Starts as the light palette with no role colors until the theme props arrive.
   */
  private var palette = DirectoryPalette.resolve(context, false, emptyMap())
  private val bar = ContactsSearchBar(context)
  private val frame = FrameLayout(context)
  private val list = RecyclerView(context)
  private val skeleton = DirectorySkeletonView(context)
  private val scroller = DirectoryFastScroller(context)
  private val createButton = ContactsCreateButton(context)
  private val createSlot = ComposeSlot(context, createButton)
  private val rowMenu = DirectoryRowMenu(context)
  private val rowMenuSlot = ComposeSlot(context, rowMenu)
  private val adapter = Rows()
  private val managementAdapter = ManagementRows()
  /**
   * Reloaded and mutated on every theme change and passed to each contact row.
   */
  private var unknownGlyph: Drawable? = null
  /**
   * True while applySearchState writes the bar, so the bar's own callbacks do not feed the same
   * values back into the session.
   */
  private var suppressSearch = false
  private val avatarColumn = PhoneContactAvatarColumn()
  /**
   * Never shown; only used to get line height and text widths in the title-medium type.
   */
  private val avatarMeasure = TextView(context)
  /**
   * A copy of the configuration last used to measure avatars, compared to detect configuration
   * changes.
   */
  private var avatarConfiguration = Configuration(resources.configuration)
  private val hideCreate = Runnable { createButton.shown = false }

  private var controls: DirectoryControlValue? = null
  private var managementBinding: DirectoryBinding? = null
  private var result: DirectoryResult? = null
  /**
   * The binding (already switched to "favorite") and contact captured when the row menu opens,
   * consumed by runRowMenu.
   */
  private var pendingRowAction:
    Pair<DirectoryBinding, DirectoryContactValue>? =
    null
  /**
   * How many pixels the frame extends under the navigation bar, kept as bottom clearance.
   */
  private var navigationOverlap = 0
  /**
   * Contact id, expected favorite state after the toggle, and uptime of the request, used to
   * confirm with haptics.
   */
  private var favouriteRequest: Triple<String, Boolean, Long>? = null
  private var sectionTitles: List<String> = emptyList()
  private var task: Future<*>? = null

  private val externalInput: PhoneDirectoryExternalInput?
    get() = inputSelection.input

  private val externalInputSelected: Boolean
    get() = inputSelection.selected

  private val externalInputContext: DirectoryContext?
    get() = inputSelection.context

  /**
   * Scans the app context's registered modules for the first PhoneContactsInputModule; null when
   * none is registered.
   */
  private val inputModule: PhoneContactsInputModule?
    get() =
      recordContext.registry.registry.values
        .firstOrNull { it.module is PhoneContactsInputModule }
        ?.module as? PhoneContactsInputModule

  /**
   * The concat adapter puts contact rows before management rows; no item animator is used, and
   * clipToPadding is off so rows scroll through the bottom padding set by applyClearance.
   */
  init {
    orientation = LinearLayout.VERTICAL
    bar.onQuery = { query ->
      if (!suppressSearch) session.setSearch(query, bar.selectedFilter)
    }
    bar.onFilter = { key ->
      if (!suppressSearch) session.setSearch(bar.search.text?.toString().orEmpty(), key)
    }
    bar.overflow.onSelect = ::runManagement
    addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    list.layoutManager = LinearLayoutManager(context)
    list.adapter = ConcatAdapter(adapter, managementAdapter)
    list.itemAnimator = null
    list.clipToPadding = false
    list.addOnScrollListener(
      object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          scroller.onListScrolled()
          // Scrolling down more than 4dp in one event collapses the create button; scrolling up
          // more than 4dp or reaching the top expands it; smaller moves leave it as is.
          if (dy > dp(4)) {
            createButton.expanded = false
          } else if (dy < -dp(4) || !recyclerView.canScrollVertically(-1)) {
            createButton.expanded = true
          }
          // canScrollVertically(-1) is true when content sits above the viewport, which is what
          // counts as scrolled for the bar and the external editor.
          setListScrolled(recyclerView.canScrollVertically(-1))
        }
      },
    )
    frame.addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    frame.addView(
      skeleton,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    scroller.host = this
    frame.addView(scroller, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    rowMenu.onSelect = { action -> runRowMenu(action) }
    frame.addView(
      rowMenuSlot,
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT),
    )
    // The create button sends the management binding as it is, with its own action.
    createButton.onCreate = { managementBinding?.let(::request) }
    frame.addView(
      createSlot,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.END or Gravity.BOTTOM,
      ),
    )
    // Height 0 with weight 1 gives the frame all the height left below the bar.
    addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    applyClearance()
    updateTheme()
  }

  private fun decodeDirectoryRows(raw: Map<String, Any?>): List<DirectoryContactValue> {
    // requireNotNull throws when conversion yields null, so callers see a failure rather than an
    // empty list.
    val snapshot =
      requireNotNull(
        TypeConverterProviderImpl.obtainTypeConverter<DirectorySnapshot>().convert(raw, recordContext),
      )
    // Blank badges become null and line labels are trimmed; example: "  Work " becomes "Work",
    // while "   " becomes null.
    return snapshot.rows.map { row ->
      DirectoryContactValue(
        row.id,
        row.name,
        row.detail,
        row.searchText,
        row.favorite,
        row.lineIcon,
        row.lineTone,
        row.badge?.takeIf { it.isNotBlank() },
        row.groupIds.toList(),
        row.hasFollowUp,
        row.lineLabel?.trim()?.takeIf { it.isNotEmpty() },
      )
    }
  }

  /**
   * Snapshots are ignored once the row transport is selected or retired; a null value stages an
   * empty map.
   */
  fun stageSnapshot(value: Map<String, Any?>?) {
    if (transportSelected || transportRetired) return
    session.stageSnapshot(value ?: emptyMap())
    applySearchState()
  }

  fun uploadRows(value: Map<String, Any?>): Map<String, Any> =
    bodyTrace.observe(DirectoryBodyKind.UPLOAD, value) {
      // Throws IllegalStateException unless called on the main thread with a positive id, an
      // unretired transport and admission; only calls passing this are counted.
      check(Looper.myLooper() == Looper.getMainLooper() && id > 0 && !transportRetired && admitted) {
        "The native Contacts owner is unavailable"
      }
      counters.add("rowUploadCalls")
      val context = requireNotNull(DirectoryRowReceipt.context(value))
      // The receipt's context must be one the session still admits, otherwise the upload is
      // rejected as stale.
      check(session.admitsRowContext(context)) {
        "Stale Contacts upload context"
      }
      rowStore.upload(value).fields()
    }

  /**
   * Releasing the token that is currently applied also clears the shown rows, but keeps the
   * controls.
   */
  fun releaseRows(token: String) {
    bodyTrace.observe(DirectoryBodyKind.RELEASE) {
      check(Looper.myLooper() == Looper.getMainLooper())
      rowStore.release(token)
      if (appliedRowToken == token) clearRowSelection(false)
    }
  }

  internal fun stageRowToken(value: DirectoryRawProp) {
    if (transportRetired) return
    counters.add("rowTokenSetters")
    rowTokenDirty = true
    pendingRowToken =
      when (value) {
        is DirectoryRawProp.Absent -> null
        is DirectoryRawProp.Malformed -> emptyMap()
        is DirectoryRawProp.Fields -> value.values
      }
  }

  /**
   * An absent prop is ignored, so once selected the transport stays selected; anything but version
   * 2 leaves it unsupported, and finishProps then clears rows.
   */
  internal fun stageRowTransport(value: DirectoryRawProp) {
    if (transportRetired || value == DirectoryRawProp.Absent) return
    transportSelected = true
    val version =
      (value as? DirectoryRawProp.Fields)
        ?.let { PhoneDirectorySession.safeInteger(it.values["version"]) }
    // only version 2 of the row transport is supported
    transportSupported = version == 2L
  }

  /**
   * Runs from finishProps. A null token releases the previous one and clears rows. Otherwise the
   * token is resolved before the equality check, so even a repeated token must still resolve; any
   * exception clears rows and emits onRowTransportError with the raw fields plus code
   * "row-token-unavailable".
   */
  private fun applyRowToken() {
    if (!rowTokenDirty) return
    rowTokenDirty = false
    val raw = pendingRowToken
    if (raw == null) {
      appliedRowToken?.let(rowStore::release)
      clearRowSelection(false)
      return
    }
    try {
      val receipt = requireNotNull(DirectoryRowReceipt.decode(raw))
      val rows = rowStore.resolve(receipt)
      if (appliedRowToken == receipt.token) return
      appliedRowToken = receipt.token
      session.stageOwnedRows(rows)
      applySearchState()
    } catch (_: Exception) {
      clearRowSelection(false)
      onRowTransportError(raw + ("code" to "row-token-unavailable"))
    }
  }

  fun setAdmitted(value: Boolean) {
    admitted = value
  }

  /**
   * Cancels projection, drops pending layout completions, clears session rows (and controls when
   * asked), empties both adapters and the menu, resets scrolled state and shows the skeleton.
   */
  private fun clearRowSelection(clearControls: Boolean = false) {
    appliedRowToken = null
    task?.cancel(true)
    pendingLayouts.forEach(list::removeOnLayoutChangeListener)
    pendingLayouts.clear()
    session.clearRows(clearControls)
    result = null
    controls = null
    managementBinding = null
    avatarColumn.clear()
    sectionTitles = emptyList()
    adapter.submitList(null)
    managementAdapter.replace(emptyList<Item>())
    bar.setMenu(emptyList())
    setListScrolled(false)
    showSkeleton()
  }

  /**
   * Acts only on a change, mirroring scrolled state to the bar and to the selected external
   * editor.
   */
  private fun setListScrolled(value: Boolean) {
    if (value == listScrolled) return
    listScrolled = value
    bar.setScrolled(value)
    scrolledEditor()?.setDirectoryScrolled(value)
  }

  private fun scrolledEditor(): PhoneContactsInputView? {
    // Only an input view that belongs to this same app context, compared by identity, is returned.
    val selection = externalInput?.takeIf { externalInputSelected } ?: return null
    return inputModule?.input(selection.owner, selection.nativeTag)
      ?.takeIf { it.inputAppContext === recordContext }
  }

  /**
   * Idempotent; afterwards staging calls return early, uploads throw, controls are cleared and the
   * input observer is removed.
   */
  fun retireRowTransport() {
    if (transportRetired) return
    transportRetired = true
    rowStore.retire()
    pendingRowToken = null
    clearRowSelection(true)
    observedInputModule?.remove(inputObserver)
    observedInputModule = null
    appliedInput = null
  }

  private fun stageExternalInput(values: Map<String, Any?>?) {
    // The controls map doubles as the carrier for external input props.
    externalInputVisible =
      values?.get("externalInputVisible") as? Boolean
    inputSelection.stage(values)
    // A rejected selection with no usable input detaches the session at once.
    if (inputSelection.inputRejected && externalInput == null) {
      session.setAttached(false)
    }
    applyInputSelection()
  }

  private fun applyInputSelection() {
    // Example: externalInputVisible false shows the bar even when an input is selected; when it is
    // null the bar hides exactly while an input is selected.
    bar.isGone = externalInputVisible ?: externalInputSelected
  }

  fun stageControls(value: Map<String, Any?>?) {
    if (transportRetired) return
    stageExternalInput(value)
    session.stageControls(value ?: emptyMap())
    applySearchState()
  }

  /**
   * Applies a batch of props in order: transport checks and the row token, then the input
   * selection (which may retire the observer and then resynchronize), then the search bar, then
   * the admission announcement.
   */
  fun finishProps() {
    if (transportSelected) {
      // An unusable transport also forgets the last announcement, so a later valid batch announces
      // again.
      if (id <= 0 || transportRetired || !transportSupported || !admitted) {
        announcedAdmission = null
        rowStore.clearStored()
        clearRowSelection(false)
        return
      }
      applyRowToken()
    }
    inputSelection.finishProps(
      session,
      { retired ->
        if (retired) {
          observedInputModule?.remove(inputObserver)
          observedInputModule = null
          appliedInput = null
        }
        applyInputSelection()
      },
      ::synchronizeExternalInput,
    )
    applySearchState()
    val context = if (transportSelected) session.rowAdmissionContext() else null
    if (context == null) {
      announcedAdmission = null
      return
    }
    // The ready event fires only when the admission context changes; repeating the same props
    // emits nothing.
    if (context == announcedAdmission) return
    announcedAdmission = context
    onRowTransportReady(mapOf(
      "transportVersion" to 2,
      "protocolVersion" to 2,
      "scope" to context.scope,
      "activationEpoch" to context.activationEpoch,
      "acceptedSequence" to context.acceptedSequence,
      "nativeTag" to id,
    ))
  }

  /**
   * Decides whether the session is attached. Without a selected input it attaches while the view
   * is on a window and the external input is not marked visible; with one, every condition below
   * must hold, else it detaches.
   */
  private fun synchronizeExternalInput() {
    if (inputSelection.inputRejected && externalInput == null) {
      session.setAttached(false)
      return
    }
    if (!externalInputSelected) {
      session.setAttached(isAttachedToWindow && externalInputVisible != true)
      return
    }
    if (inputRowTag == null && id > 0) inputRowTag = id
    val selection = externalInput
    val selectionContext = externalInputContext
    val module = inputModule
    if (
      transportRetired ||
      !transportSelected ||
      !transportSupported ||
      !admitted ||
      id <= 0 ||
      inputRowTag != id ||
      selection == null ||
      selectionContext == null ||
      selectionContext.scope != selection.owner.scope ||
      session.rowAdmissionContext() != selectionContext ||
      module == null
    ) {
      session.setAttached(false)
      return
    }
    // The observer moves to a new module instance when the registry returns a different one.
    if (observedInputModule !== module) {
      observedInputModule?.remove(inputObserver)
      observedInputModule = module
      module.observe(inputObserver)
    }
    val view = module.input(selection.owner, selection.nativeTag)
    val snapshot =
      view
        ?.takeIf { it.inputAppContext === recordContext }
        ?.snapshot(selection.owner, selection.nativeTag)
    val applied =
      appliedInput
        ?.takeIf { it.first.owner == selection.owner && it.first.nativeTag == selection.nativeTag }
        ?.second
    // accepts compares the fresh snapshot with the previously applied one; a refusal detaches the
    // session.
    if (!selection.accepts(snapshot, applied)) {
      session.setAttached(false)
      return
    }
    // A null snapshot that got through accepts throws here.
    requireNotNull(snapshot)
    appliedInput = selection to snapshot
    // The input's query and filter become the directory's search before it attaches.
    session.setSearch(snapshot.query, snapshot.filter)
    session.setAttached(isAttachedToWindow)
    view?.setDirectoryScrolled(
      listScrolled && isAttachedToWindow,
    )
    module.refreshActions()
  }

  /**
   * True only when every readiness and identity condition holds and the session's trimmed query,
   * favorites flag and filter equal the input's current snapshot, so an action sent while the
   * input shows different text is dropped.
   */
  private fun inputActionsReady(
    owner: PhoneContactsInputOwner,
    nativeTag: Int,
  ): Boolean {
    val selection = externalInput ?: return false
    val module = inputModule ?: return false
    val snapshot =
      module.input(owner, nativeTag)?.snapshot(owner, nativeTag)
        ?: return false
    return !transportRetired &&
      admitted &&
      actionsReady &&
      isAttachedToWindow &&
      inputRowTag == id &&
      selection.owner == owner &&
      selection.nativeTag == nativeTag &&
      externalInputContext == session.rowAdmissionContext() &&
      appliedInput?.second == snapshot &&
      session.searchState() ==
        (snapshot.query.trim() to snapshot.favorites) &&
      session.filterState() == snapshot.filter
  }

  private fun inputAction(
    owner: PhoneContactsInputOwner,
    nativeTag: Int,
    action: String,
  ) {
    if (!inputActionsReady(owner, nativeTag)) return
    runManagement(action)
  }

  /**
   * Empty until both controls and a management binding exist. Example: importing true gives a
   * disabled "Importing contacts…" item; duplicateCount 3 gives "Review 3 possible duplicates".
   */
  private fun menuItems(): List<DirectoryMenuItem> {
    val value = controls ?: return emptyList()
    if (managementBinding == null) return emptyList()
    return buildList {
      if (value.importAvailable) add(
        DirectoryMenuItem(
          "import",
          if (value.importing) {
            "Importing contacts…"
          } else {
            "Import device contacts"
          },
          !value.importing,
        ),
      )
      if (value.duplicateCount > 0) add(
        DirectoryMenuItem(
          "duplicates",
          "Review ${value.duplicateCount} possible duplicates",
        ),
      )
    }
  }

  private fun request(binding: DirectoryBinding) {
    // No event is sent when the session returns null for a binding.
    session.request(binding)?.let { onAction(it) }
  }

  private fun runManagement(action: String) {
    // Reuses the management binding with only its action replaced, for example "import" or
    // "duplicates".
    val binding = managementBinding ?: return
    request(binding.copy(action = action))
  }

  private fun applySearchState() {
    val search = session.searchState()
    suppressSearch = true
    // The text is written only when it differs, so an unchanged query leaves the field untouched.
    if (bar.search.text?.toString() != search.first) {
      bar.search.setText(search.first)
    }
    bar.select(session.filterState())
    suppressSearch = false
  }

  /**
   * View-level values are added after the session's map, so a shared key takes the view's value;
   * "favoritesEnabled" is false when the bar has no favorites button.
   */
  fun getDiagnostics(): Map<String, Any> =
    session.diagnostics() +
      mapOf(
        "rowTransportVersion" to 2,
        "retainedUploadRows" to rowStore.retainedRowCount,
        "transportRetired" to transportRetired,
        "transportSelected" to transportSelected,
        "transportSupported" to transportSupported,
        "admitted" to admitted,
        "nativeTag" to id,
        "viewAttachedToWindow" to isAttachedToWindow,
        "searchEnabled" to bar.search.isEnabled,
        "favoritesEnabled" to (bar.buttons["favorites"]?.isEnabled == true),
        "contentHidden" to (list.visibility != View.VISIBLE),
      )

  fun setDark(value: Boolean) {
    dark = value
    updateTheme()
  }

  fun setColors(value: Map<String, Any?>?) {
    roleColors = resolvedRoleColors(value)
    updateTheme()
  }

  /**
   * Skipped when dark mode and role colors are unchanged; otherwise rebuilds the palette, bumps
   * themeGeneration, restyles every child and rebinds visible holders.
   */
  private fun updateTheme() {
    val next = dark to roleColors
    if (themed == next) return
    themed = next
    palette = DirectoryPalette.resolve(context, dark, roleColors)
    themeGeneration += 1
    unknownGlyph =
      context.getDrawable(R.drawable.ms_person)?.mutate()
    setBackgroundColor(palette.page)
    bar.applyPalette(palette)
    skeleton.applyPalette(palette)
    scroller.applyPalette(palette)
    createButton.scheme = palette.scheme
    rowMenu.scheme = palette.scheme
    refreshAttached()
  }

  /**
   * Only on-screen children are rebound; a holder without a position is skipped, and
   * bindingAdapter tells which of the two concatenated adapters owns it.
   */
  private fun refreshAttached() {
    for (index in 0 until list.childCount) {
      val holder =
        list.getChildViewHolder(list.getChildAt(index))
      val position = holder.bindingAdapterPosition
      if (position == RecyclerView.NO_POSITION) continue
      when {
        holder.bindingAdapter === adapter ->
          bind(holder as DirectoryHolder, adapter.currentList[position])
        holder.bindingAdapter === managementAdapter ->
          bind(holder as DirectoryHolder, managementAdapter.item(position))
      }
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    // The status bar tint is drawn before the children, so it sits beneath them.
    bar.drawStatusBarTint(this, canvas)
    super.dispatchDraw(canvas)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Clearing themed forces the palette to be resolved again even when dark and colors are
    // unchanged.
    themed = null
    updateTheme()
    refreshTypography()
  }

  private fun refreshTypography() {
    bar.refreshTypography()
    measureAvatarColumn()
    // typeGeneration is bumped every time, so every visible holder reapplies typography.
    typeGeneration += 1
    refreshAttached()
  }

  private fun measureAvatarColumn(): Boolean {
    // A configuration change invalidates the column's cached measurements before measuring again.
    if (avatarConfiguration != resources.configuration) {
      avatarConfiguration = Configuration(resources.configuration)
      avatarColumn.invalidate()
    }
    avatarMeasure.applyRole(DirectoryType.TITLE_MEDIUM)
    // The first size is the larger of 44dp and the title line height plus 8dp; rows are tested for
    // having a hue and text is measured with the title-medium paint.
    return avatarColumn.measure(
      result?.ordered ?: emptyList(),
      maxOf(dp(44), avatarMeasure.lineHeight + dp(8)),
      dp(12),
      { avatarHue(it.name) >= 0 },
      { avatarMeasure.paint.measureText(it) },
    )
  }

  /**
   * The diameter never drops below 44dp.
   */
  private fun avatarDiameter(): Int = maxOf(dp(44), avatarColumn.diameter)

  private fun showSkeleton() {
    // Cancelling the fade also stops its end action, so a skeleton shown again is not hidden by an
    // older fade.
    skeleton.animate().cancel()
    skeleton.alpha = 1f
    skeleton.isVisible = true
  }

  private fun hideSkeleton() {
    // Without animations the skeleton is hidden at once; otherwise it fades out and is set gone at
    // the end.
    if (!animationsEnabled()) {
      skeleton.isGone = true
      return
    }
    skeleton.animate()
      .alpha(0f)
      .setDuration(SpringInterpolator.effects.durationMs)
      .withEndAction { skeleton.isGone = true }
      .start()
  }

  /**
   * Shows at once when ready but hides only after 400 ms; if readiness returns within that time,
   * the pending hide is removed.
   */
  private fun updateCreateButton() {
    val ready = actionsReady && managementBinding != null
    if (ready == createReady) return
    createReady = ready
    removeCallbacks(hideCreate)
    if (ready) createButton.shown = true else postDelayed(hideCreate, 400)
  }

  private fun applyClearance() {
    val slot = createSlot.layoutParams as FrameLayout.LayoutParams
    if (slot.bottomMargin != navigationOverlap) {
      slot.bottomMargin = navigationOverlap
      createSlot.layoutParams = slot
    }
    // Example: an overlap of 48px at density 2 gives 48 + 176 = 224px of bottom padding on the
    // list, leaving room for the create button.
    list.setPadding(0, 0, 0, navigationOverlap + dp(88))
    scroller.setPadding(0, dp(8), 0, navigationOverlap + dp(88))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    val inset =
      ViewCompat.getRootWindowInsets(this)
        ?.getInsets(WindowInsetsCompat.Type.navigationBars())
    val location = IntArray(2).also(frame::getLocationInWindow)
    // Overlap is the frame's bottom in window coordinates minus the top of the navigation bar,
    // clamped at 0. Example: root 2400, inset 96, frame top 200, height 2200 gives 2400 − 2304 =
    // 96.
    val next = inset?.let {
      (location[1] + frame.height - (rootView.height - it.bottom))
        .coerceAtLeast(0)
    } ?: 0
    if (next != navigationOverlap) {
      navigationOverlap = next
      // Clearance is posted so layout params are not changed in the middle of this layout pass.
      post { applyClearance() }
    }
  }

  override fun scrollMetrics(): Triple<Int, Int, Int>? {
    val range = list.computeVerticalScrollRange()
    val extent = list.computeVerticalScrollExtent()
    // Metrics are given only when the list is visible and its content is at least four viewports
    // tall; example: range 4000 with extent 1000 qualifies, 3999 gives null.
    return if (list.isVisible && range >= extent * 4) {
      Triple(list.computeVerticalScrollOffset(), range, extent)
    } else {
      null
    }
  }

  override fun scrollToFraction(fraction: Float): String? {
    val count = adapter.itemCount
    if (count == 0) return null
    // Only contact-adapter positions count. Example: 101 items and fraction 0.5 give position 50.
    val position = (fraction * (count - 1)).toInt().coerceIn(0, count - 1)
    (list.layoutManager as LinearLayoutManager)
      .scrollToPositionWithOffset(position, 0)
    createButton.expanded = position == 0
    scroller.onListScrolled()
    // Returns the section title at that position only if it is at most two characters long,
    // otherwise null.
    return sectionTitles.getOrNull(position)?.takeIf { it.length <= 2 }
  }

  private fun applyManagement() {
    val value = controls ?: return
    val binding = managementBinding ?: return
    managementAdapter.replace(
      buildList {
        // The empty item appears only when the latest result belongs to the binding's token and
        // matched nothing, so an older result cannot show an empty state.
        if (result?.token == binding.token && result?.matchingCount == 0) {
          add(emptyItem(value, binding))
        }
        if (value.legacyNames.isNotEmpty()) {
          add(
            Item(
              "legacy",
              Kind.LEGACY,
              "Saved favorites from your previous version",
              "Review before restoring: ${value.legacyNames.joinToString(", ")}. Other accounts and groups stay separate.",
              binding = binding.copy(action = "restore"),
              action = "Restore these favorites",
            ),
          )
        }
        if (value.consentText.isNotEmpty()) {
          add(Item("consent", Kind.NOTE, value.consentText, ""))
        }
      },
    )
  }

  private fun emptyItem(
    value: DirectoryControlValue,
    binding: DirectoryBinding,
  ): Item {
    val query = session.searchState().first
    val filter = session.filterState()
    // The empty message is picked in order: a typed query, then the favorites filter, then
    // follow-up, then any other group, then an import offer when import is available and idle,
    // then the plain message.
    return when {
      query.isNotEmpty() ->
        Item(
          "empty",
          Kind.EMPTY,
          "No matching contacts",
          "Try a name or phone number.",
          glyph = R.drawable.ms_search,
        )
      filter == "favorites" ->
        Item(
          "empty",
          Kind.EMPTY,
          "No favorite contacts",
          "Open a contact to add a favorite.",
          glyph = R.drawable.ms_star,
        )
      filter == "follow-up" ->
        Item(
          "empty",
          Kind.EMPTY,
          "No follow-ups",
          "Follow-ups from your calls show here.",
          glyph = R.drawable.ms_flag,
        )
      filter != "all" ->
        Item("empty", Kind.EMPTY, "No contacts in this group", "", glyph = R.drawable.ms_group)
      value.importAvailable && !value.importing ->
        Item(
          "empty",
          Kind.EMPTY,
          "Your contacts",
          value.emptyMessage,
          binding = binding.copy(action = "import"),
          glyph = R.drawable.ms_group,
          action = "Import device contacts",
        )
      else ->
        Item("empty", Kind.EMPTY, "Your contacts", value.emptyMessage, glyph = R.drawable.ms_group)
    }
  }

  private fun showRowMenu(row: ContactRowView, item: Item): Boolean {
    // Returns false, leaving the long press unconsumed, when the item has no contact or binding or
    // actions are not ready.
    val contact = item.contact ?: return false
    val binding = item.binding ?: return false
    if (!actionsReady) return false
    pendingRowAction = binding.copy(action = "favorite") to contact
    rowMenu.items = listOf(favouriteMenuItem(contact))
    val touch = row.recentTouch()
    // The menu opens at the last touch inside the row, or at 72dp in and vertically centred when
    // no touch was recorded.
    rowMenuSlot.translationX = row.left + (touch?.first ?: dp(72).toFloat())
    rowMenuSlot.translationY = row.top + (touch?.second ?: row.height / 2f)
    rowMenu.open = true
    return true
  }

  private fun favouriteMenuItem(contact: DirectoryContactValue): DirectoryMenuItem =
    if (contact.favorite) {
      DirectoryMenuItem("favorite", "Remove from favorites", icon = R.drawable.ms_star_filled)
    } else {
      DirectoryMenuItem("favorite", "Add to favorites", icon = R.drawable.ms_star)
    }

  private fun runRowMenu(action: String) {
    // Only a matching action consumes the pending entry; any other action leaves it in place.
    val pending = pendingRowAction?.takeIf { it.first.action == action } ?: return
    val (binding, contact) = pending
    pendingRowAction = null
    requestFavourite(contact, binding)
  }

  private fun requestFavourite(
    contact: DirectoryContactValue,
    binding: DirectoryBinding,
  ): Boolean {
    if (!actionsReady) return false
    // Stores the state the contact should have after the toggle, so a later bind can confirm it.
    favouriteRequest =
      Triple(contact.id, !contact.favorite, SystemClock.uptimeMillis())
    request(binding)
    return true
  }

  /**
   * Runs on every contact bind. Haptics fire once, when a bind shows that contact in the expected
   * state within 5 seconds; example: a request at uptime 1000 ms met at 6001 ms is dropped.
   */
  private fun confirmFavourite(row: View, contact: DirectoryContactValue) {
    val pending = favouriteRequest ?: return
    if (SystemClock.uptimeMillis() - pending.third > 5_000) {
      favouriteRequest = null
      return
    }
    if (pending.first != contact.id || contact.favorite != pending.second) return
    favouriteRequest = null
    row.performHapticFeedback(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.CONFIRM
      } else {
        HapticFeedbackConstants.CONTEXT_CLICK
      },
    )
  }

  override fun onDetachedFromWindow() {
    // Cancels projection, detaches the session and editor scroll state, removes the observer and
    // drops pending layout completions and the delayed hide; attaching again rebuilds these.
    task?.cancel(true)
    scrolledEditor()?.setDirectoryScrolled(false)
    listScrolled = false
    bar.setScrolled(false)
    session.setAttached(false)
    observedInputModule?.remove(inputObserver)
    observedInputModule = null
    pendingLayouts.forEach(list::removeOnLayoutChangeListener)
    pendingLayouts.clear()
    removeCallbacks(hideCreate)
    super.onDetachedFromWindow()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Theme and typography are reapplied in full and the input resynchronized; scrolled state is
    // read after the next layout through post.
    themed = null
    updateTheme()
    refreshTypography()
    synchronizeExternalInput()
    post { setListScrolled(list.canScrollVertically(-1)) }
  }

  /**
   * The row context last announced through onRowTransportReady, or null when nothing is announced.
   */
  private var announcedAdmission: DirectoryContext? = null

  /**
   * Builds one holder per Kind. Headings are marked as accessibility headings, contact rows get
   * 16dp side margins and screen-reader focus, and the legacy tile stacks title, detail and a
   * 48dp-high action.
   */
  private fun createHolder(kind: Kind): DirectoryHolder =
    when (kind) {
      Kind.HEADING ->
        HeadingHolder(
          TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            ViewCompat.setAccessibilityHeading(this, true)
          },
        )
      Kind.CONTACT ->
        ContactHolder(
          ContactRowView(context).apply {
            layoutParams =
              RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
              ).apply {
                setMargins(dp(16), 0, dp(16), dp(2))
              }
            isFocusable = true
            ViewCompat.setScreenReaderFocusable(this, true)
          },
        )
      Kind.NOTE ->
        NoteHolder(
          TextView(context).apply {
            layoutParams =
              RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
              )
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(20), dp(32), dp(12))
          },
        )
      Kind.EMPTY ->
        EmptyHolder(
          DirectoryEmptyView(context).apply {
            layoutParams =
              RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
              )
          },
        )
      Kind.LEGACY -> {
        val title = TextView(context)
        val detail = TextView(context)
        val action = TextView(context)
        LegacyHolder(
          SegmentTile(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            setPadding(dp(16), dp(16), dp(16), dp(8))
            layoutParams =
              RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
              ).apply { setMargins(dp(16), dp(16), dp(16), 0) }
            addView(title)
            addView(
              detail,
              LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
              ).apply { topMargin = dp(4) },
            )
            addView(
              action.apply {
                minHeight = dp(48)
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
              },
              LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
              ).apply { topMargin = dp(4) },
            )
          },
          title,
          detail,
          action,
        )
      }
    }

  private fun bind(holder: DirectoryHolder, item: Item) {
    // Holders start at −1, so their first bind always restyles and retypes; later binds do so only
    // after a generation bump.
    val restyle = holder.themeGeneration != themeGeneration
    val retype = holder.typeGeneration != typeGeneration
    holder.themeGeneration = themeGeneration
    holder.typeGeneration = typeGeneration
    when (holder) {
      is HeadingHolder -> {
        if (retype) holder.text.applyRole(DirectoryType.TITLE_SMALL_EMPHASIZED, true)
        if (restyle) holder.text.setTextColor(palette.primary)
        // The first heading gets 16dp of top padding, later ones 18dp.
        holder.text.setPadding(dp(32), dp(if (item.first) 16 else 18), dp(32), dp(8))
        holder.text.text = item.text
      }
      is ContactHolder ->
        bindContact(holder.row, item, restyle, retype)
      is EmptyHolder -> {
        if (retype) holder.view.applyType()
        if (restyle) holder.view.applyPalette(palette)
        // The empty view gets a click callback only when the item has a binding, and its action is
        // enabled only while actions are ready.
        holder.view.bind(item.glyph, item.text, item.detail, item.action, item.binding?.let { binding -> { request(binding) } })
        holder.view.action.isEnabled = actionsReady
      }
      is NoteHolder -> {
        if (retype) holder.text.applyRole(DirectoryType.BODY_SMALL)
        if (restyle) holder.text.setTextColor(palette.labelSecondary)
        holder.text.text = item.text
      }
      is LegacyHolder -> {
        if (retype) {
          holder.title.applyRole(DirectoryType.TITLE_MEDIUM)
          holder.detail.applyRole(DirectoryType.BODY_MEDIUM)
          holder.action.applyRole(DirectoryType.LABEL_LARGE)
        }
        if (restyle) {
          holder.tile.setTileColors(palette.cell, palette.pressed)
          holder.title.setTextColor(palette.label)
          holder.detail.setTextColor(palette.labelSecondary)
          holder.action.setTextColor(palette.primary)
        }
        holder.title.text = item.text
        holder.detail.text = item.detail
        holder.action.text = item.action
        holder.action.isEnabled = actionsReady
        holder.action.setOnClickListener(item.binding?.let { binding -> View.OnClickListener { request(binding) } })
      }
    }
  }

  private fun bindContact(
    row: ContactRowView,
    item: Item,
    restyle: Boolean,
    retype: Boolean,
  ) {
    val contact = requireNotNull(item.contact)
    if (retype) {
      row.applyType(
        avatarDiameter(),
        resources.configuration.fontScale,
      )
    }
    if (restyle) row.applyPalette(palette)
    row.bind(
      contact,
      item.first,
      item.last,
      palette,
      avatarHue(contact.name),
      unknownGlyph,
    )
    confirmFavourite(row, contact)
    // A cached photo is set at once; otherwise it loads asynchronously and is applied only if the
    // recycled row's avatar still has this contact's key.
    if (PhoneContactPhotos.applies(contact.id)) {
      val cached = PhoneContactPhotos.cached(contact.id)
      if (cached != null) {
        row.avatar.setPhoto(cached, false)
      } else {
        PhoneContactPhotos.load(context, contact.id) {
          if (it != null && row.avatar.key == contact.id) row.avatar.setPhoto(it, true)
        }
      }
    }
    row.isEnabled = actionsReady
    row.alpha = if (actionsReady) 1f else 0.5f
    // Example: name "Ana", detail "Mobile", line label "Work" give "View contact Ana. Mobile. Work
    // line"; a label already ending in "line" in any case is kept as is.
    row.contentDescription =
      listOf(
        "View contact ${contact.name}",
        contact.detail.takeIf { it.isNotEmpty() },
        contact.lineLabel?.let { if (it.endsWith("line", true)) it else "$it line" },
        contact.badge,
        "Favorite".takeIf { contact.favorite },
      ).filterNotNull().joinToString(". ")
    row.setOnClickListener(item.binding?.let { binding -> View.OnClickListener { request(binding) } })
    row.setOnLongClickListener { showRowMenu(row, item) }
    // The accessibility favorite action is titled only for bound items; its handler reports true
    // only when the request was sent.
    row.setFavouriteAction(
      item.binding?.let { favouriteMenuItem(contact).title },
      { item.binding?.let { requestFavourite(contact, it.copy(action = "favorite")) } == true },
    )
    // Rows are clickable only while actions are ready and the item has a binding.
    row.isClickable = actionsReady && item.binding != null
  }

  // names that start with a digit or dial symbol get no hue
  private fun avatarHue(name: String): Int {
    // An empty key returns −1; example: "+1 555" also returns −1 because of its first character.
    val key = PhoneColors.avatarHueKey(name)
    val first = key.firstOrNull() ?: return -1
    return if (first == '+' || first == '#' || first == '(' || first in '0'..'9') {
      -1
    } else {
      PhoneColors.avatarHueIndex(key)
    }
  }

  /**
   * Base holder carrying the theme and type generations it was last bound with.
   */
  private abstract class DirectoryHolder(view: View) : RecyclerView.ViewHolder(view) {
    var themeGeneration = -1
    var typeGeneration = -1
  }

  private class HeadingHolder(val text: TextView) : DirectoryHolder(text)

  private class ContactHolder(val row: ContactRowView) : DirectoryHolder(row)

  private class NoteHolder(val text: TextView) : DirectoryHolder(text)

  private class EmptyHolder(val view: DirectoryEmptyView) : DirectoryHolder(view)

  private class LegacyHolder(
    val tile: SegmentTile,
    val title: TextView,
    val detail: TextView,
    val action: TextView,
  ) : DirectoryHolder(tile)

  /**
   * key gives DiffUtil item identity (contact id, "heading:" plus title, or a fixed name for
   * management rows), and data-class equality decides whether contents changed.
   */
  private data class Item(
    val key: String,
    val kind: Kind,
    val text: String = "",
    val detail: String = "",
    val contact: DirectoryContactValue? = null,
    val binding: DirectoryBinding? = null,
    val enabled: Boolean = true,
    val first: Boolean = true,
    val last: Boolean = true,
    val glyph: Int = 0,
    val action: String? = null,
  )

  /**
   * Ordinals serve as view types, and Kind.entries maps them back in onCreateViewHolder.
   */
  private enum class Kind { HEADING, CONTACT, EMPTY, NOTE, LEGACY }

  /**
   * ListAdapter diffs by key and equality off the main thread; submitList's callback runs after
   * the new list is committed.
   */
  private inner class Rows : ListAdapter<Item, DirectoryHolder>(object : DiffUtil.ItemCallback<Item>() {
    override fun areItemsTheSame(oldItem: Item, newItem: Item) = oldItem.key == newItem.key

    override fun areContentsTheSame(oldItem: Item, newItem: Item) = oldItem == newItem
  }) {
    override fun getItemViewType(position: Int) = getItem(position).kind.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createHolder(Kind.entries[viewType])

    override fun onBindViewHolder(holder: DirectoryHolder, position: Int) {
      val item = getItem(position)
      if (item.kind == Kind.CONTACT) counters.add("contactBinds")
      bind(holder, item)
    }
  }

  /**
   * The few management items are diffed on the main thread; items is replaced before dispatching
   * so rebinds read the new list.
   */
  private inner class ManagementRows : RecyclerView.Adapter<DirectoryHolder>() {
    private var items = emptyList<Item>()

    fun item(position: Int) = items[position]

    fun replace(value: List<Item>) {
      val result =
        androidx.recyclerview.widget.DiffUtil.calculateDiff(
          object : androidx.recyclerview.widget.DiffUtil.Callback() {
            override fun getOldListSize() = items.size

            override fun getNewListSize() = value.size

            override fun areItemsTheSame(
              oldItemPosition: Int,
              newItemPosition: Int,
            ) = items[oldItemPosition].key == value[newItemPosition].key

            override fun areContentsTheSame(
              oldItemPosition: Int,
              newItemPosition: Int,
            ) = items[oldItemPosition] == value[newItemPosition]
          },
        )
      items = value
      result.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].kind.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createHolder(Kind.entries[viewType])

    override fun onBindViewHolder(holder: DirectoryHolder, position: Int) = bind(holder, items[position])
  }

  companion object {
    /**
     * One daemon thread shared by every directory view, so projections run one at a time and never
     * block process exit.
     */
    private val worker =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "phone-contact-directory").apply { isDaemon = true }
      }
  }
}
