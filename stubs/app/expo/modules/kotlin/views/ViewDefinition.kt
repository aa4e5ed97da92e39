// Stand-in for expo-modules-core (see README): a native view's definition, recorded so that the
// host can create the view by its name, set its props, call its functions and hear its events.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.ExpoFunction
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.ObjectDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A prop's declared type and setter. */
class ViewProp(val type: KType, val set: (View, Any?) -> Unit)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<V : View>(private val viewClass: KClass<V>) : ObjectDefinitionBuilder() {
  @PublishedApi internal val props = mutableMapOf<String, ViewProp>()
  private var onUpdated: (V) -> Unit = {}
  private var onDestroys: (V) -> Unit = {}

  inline fun <reified T> Prop(name: String, crossinline body: (V, T) -> Unit) {
    props[name] = ViewProp(typeOf<T>()) { view, value -> body(view as V, value as T) }
  }

  fun OnViewDidUpdateProps(body: (V) -> Unit) {
    onUpdated = body
  }

  fun OnViewDestroys(body: (V) -> Unit) {
    onDestroys = body
  }

  internal fun build() = ViewDefinition(
    name ?: viewClass.java.simpleName, viewClass.java, events.toList(),
    // View functions run on the main thread, with the view as their first argument.
    functions.onEach { it.value.runOnQueue(Queues.MAIN) }, props, { onUpdated(it as V) }, { onDestroys(it as V) },
  )
}

class ViewDefinition internal constructor(
  val name: String,
  private val viewClass: Class<out View>,
  val events: List<String>,
  val functions: Map<String, ExpoFunction>,
  val props: Map<String, ViewProp>,
  val onViewDidUpdateProps: (View) -> Unit,
  val onViewDestroys: (View) -> Unit,
) {
  fun create(context: Context, appContext: AppContext): View =
    viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}
