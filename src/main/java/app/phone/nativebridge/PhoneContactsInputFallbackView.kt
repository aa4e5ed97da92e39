/*
 * Hidden view that follows the contacts input module and compares the snapshot for its staged
 * owner and tag against what that staged input renders. It becomes visible only on a mismatch and
 * then emits an onInput event carrying the owner fields and the snapshot. Input must be staged
 * before a change check can show the view or send anything. Retiring, whether called directly or
 * caused by an id change, stops it for good.
 */
package app.phone.nativebridge

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Input fallback: stays hidden unless its staged input does not render the current snapshot,
 * and reports that snapshot once per owner, tag and snapshot.
 */
internal class PhoneContactsInputFallbackView(
  context: Context,
  private val inputAppContext: AppContext,
) : ExpoView(context, inputAppContext),
  PhoneContactsInputObserver {
  private val onInput by EventDispatcher<Map<String, Any?>>()

  private var input: PhoneDirectoryExternalInput? = null
  /**
   * The last reported owner, tag and snapshot, so an unchanged mismatch is not emitted twice but a
   * new snapshot is.
   */
  private var sent: Triple<PhoneContactsInputOwner, Int, PhoneContactsInputSnapshot>? = null
  /**
   * Never reset, so after retirement no snapshot is ever looked up again.
   */
  private var retired: Boolean = false

  init {
    // Starts hidden until a change check finds a mismatch.
    conceal(true)
  }

  override fun contactsInputAction(
    owner: PhoneContactsInputOwner,
    nativeTag: Int,
    action: String,
  ) {
    // A fallback accepts no action.
  }

  override fun contactsInputMenu(
    owner: PhoneContactsInputOwner,
    nativeTag: Int,
  ): List<DirectoryMenuItem> = emptyList()

  override fun contactsInputDidChange() {
    val expected = input
    // The snapshot is null when the view is retired, detached, has nothing staged, or the module
    // or input cannot be found.
    val snapshot =
      if (retired || !isAttachedToWindow || expected == null) {
        null
      } else {
        inputModule()?.input(expected.owner, expected.nativeTag)?.snapshot(expected.owner, expected.nativeTag)
      }

    // Shown only when input is staged and renders reports false for the snapshot.
    conceal(expected == null || expected.renders(snapshot))

    if (expected != null && snapshot != null && !expected.renders(snapshot)) {
      val event = Triple(expected.owner, expected.nativeTag, snapshot)
      if (sent != event) {
        sent = event

        onInput(
          mapOf(
            "inputTicket" to expected.owner.inputTicket,
            "inputGeneration" to expected.owner.inputGeneration,
            "rendererTicket" to expected.owner.rendererTicket,
            "scope" to expected.owner.scope,
            "nativeTag" to expected.nativeTag,
            "eventSequence" to snapshot.sequence,
            "query" to snapshot.query,
            "favoritesOnly" to snapshot.favorites,
            "filter" to snapshot.filter,
            "editing" to snapshot.editing,
          ),
        )
      }
    }
  }

  /**
   * Registers first, then runs a check at once, so the current state is applied without waiting
   * for a change.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    inputModule()?.observe(this)
    contactsInputDidChange()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Unregisters so a detached view gets no further callbacks.
    inputModule()?.remove(this)
    conceal(true)
  }

  internal fun stageInput(raw: Map<String, Any?>?) {
    // Stays hidden until the next change check decides.
    conceal(true)
    input = PhoneDirectoryExternalInput.decode(raw, raw?.get("scope"))
  }

  internal fun retireInput() {
    retired = true
    input = null
    inputModule()?.remove(this)
    conceal(true)
  }

  override fun setId(id: Int) {
    val previous = getId()
    super.setId(id)
    // Retires only when a positive id is replaced by a different one, so the first id assignment
    // does not retire.
    if (previous > 0 && previous != id) {
      retireInput()
    }
  }

  private fun conceal(hidden: Boolean) {
    // INVISIBLE keeps the view's layout space while it is hidden.
    visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    importantForAccessibility =
      if (hidden) {
        // Also hides the subtree from accessibility services while the view is hidden.
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
      } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
      }
  }

  /**
   * Scans the registry on each call and returns null if the module is not registered.
   */
  private fun inputModule(): PhoneContactsInputModule? =
    inputAppContext.registry.registry.values
      .firstOrNull { it.module is PhoneContactsInputModule }
      ?.module as? PhoneContactsInputModule
}
