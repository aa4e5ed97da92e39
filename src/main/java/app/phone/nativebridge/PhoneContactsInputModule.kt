/*
 * Keeps a registry of native contacts-input views keyed by owner and native tag, plus a weakly
 * held set of observers that supply per-input menus and handle their actions. Views register
 * themselves, and each change prunes dead entries, notifies every observer and asks each live view
 * to refresh its actions. JavaScript pushes a fallback menu and a scrolled flag through
 * setFallbackState on the main queue, and fallbackAction emits onFallbackAction only for enabled
 * items in that menu.
 */
package app.phone.nativebridge

import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class PhoneContactsInputModule : Module() {
  /**
   * Holds the view weakly so the registry does not keep destroyed views alive, and records the tag
   * it had when registered.
   */
  private data class Registration(
    val view: WeakReference<PhoneContactsInputView>,
    val owner: PhoneContactsInputOwner,
    val nativeTag: Int,
  )

  internal var fallbackScrolled = false
    private set
  private val inputs: MutableList<Registration> = mutableListOf()
  /**
   * The WeakHashMap serves as a weak set, so observers that are collected drop out even without
   * remove.
   */
  private val observers = WeakHashMap<PhoneContactsInputObserver, Unit>()
  internal var fallbackMenu: List<DirectoryMenuItem> = listOf()
    private set

  internal fun register(view: PhoneContactsInputView, owner: PhoneContactsInputOwner?) {
    if (view.inputAppContext !== appContext) return
    // Drops dead entries and any earlier entry for this view, so registering again with a null
    // owner or a non-positive id just unregisters it.
    inputs.removeAll { it.view.get() == null || it.view.get() === view }
    if (owner != null && view.id > 0) inputs.add(Registration(WeakReference(view), owner, view.id))
    notifyInputs()
  }

  internal fun input(owner: PhoneContactsInputOwner, nativeTag: Int): PhoneContactsInputView? {
    inputs.removeAll { it.view.get() == null }
    return inputs.firstOrNull {
      val view = it.view.get()
      // Checks the view's current id and app context too, so a view whose id changed no longer
      // matches its old tag.
      it.owner == owner && it.nativeTag == nativeTag && view != null && view.id == nativeTag && view.inputAppContext === appContext
    }?.view?.get()
  }

  internal fun observe(observer: PhoneContactsInputObserver) {
    observers[observer] = Unit
  }

  internal fun remove(observer: PhoneContactsInputObserver) {
    observers.remove(observer)
    refreshActions()
  }

  internal fun notifyInputs() {
    // Iterates over a copy because callbacks may call observe or remove.
    observers.keys.toList().forEach { it.contactsInputDidChange() }
    refreshActions()
  }

  private fun menuObserver(owner: PhoneContactsInputOwner, tag: Int): PhoneContactsInputObserver? =
    observers.keys.toList().singleOrNull { it.contactsInputMenu(owner, tag).isNotEmpty() }

  internal fun menu(owner: PhoneContactsInputOwner, tag: Int): List<DirectoryMenuItem> =
    menuObserver(owner, tag)?.contactsInputMenu(owner, tag) ?: listOf()

  internal fun action(owner: PhoneContactsInputOwner, tag: Int, action: String) {
    menuObserver(owner, tag)?.contactsInputAction(owner, tag, action)
  }

  internal fun refreshActions() = inputs.toList().forEach { it.view.get()?.updateActions() }

  internal fun fallbackAction(action: String) {
    // An id matching only a disabled item, or no item, sends nothing.
    if (fallbackMenu.any { it.id == action && it.enabled }) sendEvent("onFallbackAction", mapOf("action" to action))
  }

  override fun definition() = ModuleDefinition {
    Name("PhoneContactsInput")
    Constant("inputProtocolVersion") { 1 }
    Constant("inputFallbackProtocolVersion") { 1 }
    Constant("fallbackStateVersion") { 1 }
    Events("onFallbackAction")
    AsyncFunction("setFallbackState") { state: Map<String, Any?>? ->
      fallbackMenu = decodeDirectoryMenu(state?.get("menu"))
      val scrolled = state?.get("scrolled")
      // Only a Boolean true sets the flag; a missing state or a string "true" gives false.
      fallbackScrolled = scrolled == true
      refreshActions()
    }.runOnQueue(Queues.MAIN)
    // Observer callbacks are posted to the main looper rather than run inside the destroy
    // callback.
    OnDestroy { Handler(Looper.getMainLooper()).post { observers.keys.toList().forEach { it.contactsInputDidChange() } } }

    View(PhoneContactsInputView::class) {
      UseCSSProps()
      Events("onInput")
      Prop("owner") { view: PhoneContactsInputView, owner: Map<String, Any?>? -> view.stageOwner(owner) }
      Prop("enabled") { view: PhoneContactsInputView, enabled: Boolean -> view.enabled = enabled }
      Prop("filters") { view: PhoneContactsInputView, filters: List<Map<String, Any?>>? -> view.setFilters(filters) }
      // A null count becomes 0.
      Prop("contactCount") { view: PhoneContactsInputView, count: Int? -> view.setContactCount(count ?: 0) }
      Prop("dark") { view: PhoneContactsInputView, dark: Boolean -> view.setDark(dark) }
      Prop("colors") { view: PhoneContactsInputView, colors: Map<String, Any?>? -> view.setColors(colors) }
      OnViewDidUpdateProps { view: PhoneContactsInputView -> view.finishProps() }
      OnViewDestroys { view: PhoneContactsInputView -> view.retireInput() }
    }

    View(PhoneContactsInputFallbackView::class) {
      UseCSSProps()
      Name("PhoneContactsInputFallback")
      Events("onInput")
      Prop("input") { view: PhoneContactsInputFallbackView, input: Map<String, Any?>? -> view.stageInput(input) }
      OnViewDidUpdateProps { view: PhoneContactsInputFallbackView -> view.contactsInputDidChange() }
      OnViewDestroys { view: PhoneContactsInputFallbackView -> view.retireInput() }
    }
  }
}
