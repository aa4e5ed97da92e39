// Stand-in for expo-modules-core (see README): the definition DSL, recorded so that the host can
// reach each function, constant, property, event, view and lifecycle hook by its name.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.ExpoFunction
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.typeOf
import android.view.View as AndroidView

/** What modules and views both declare: a name, events and functions. */
@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
  internal var name: String? = null
  internal val events = mutableListOf<String>()
  @PublishedApi internal val functions = mutableMapOf<String, ExpoFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @PublishedApi internal fun add(function: ExpoFunction) = function.also { functions[it.name] = it }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, ::add)

  // The forms with arguments are member extensions: a body with no parameters then picks the member
  // form without arguments first, instead of meeting two candidates at once.

  fun <R> AsyncFunction(name: String, body: () -> R) = add(ExpoFunction(name, listOf(), false) { body() })

  inline fun <R, reified P0> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) })

  inline fun <R, reified P0, reified P1, reified P2> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2) })

  fun <R> Function(name: String, body: () -> R) = add(ExpoFunction(name, listOf(), true) { body() })

  inline fun <R, reified P0> ObjectDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> ObjectDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) })

  /**
   * This stub offers Function with no, one, two or four arguments and AsyncFunction with up to
   * three, so a body of any other arity matches no overload; Expo's DSL also has three-argument
   * Function and longer forms.
   */
  inline fun <R, reified P0, reified P1, reified P2, reified P3> ObjectDefinitionBuilder.Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    })
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  private val data = ModuleDefinitionData()

  fun Constant(name: String, body: () -> Any?) {
    data.constants[name] = body
  }

  fun <T> Property(name: String, getter: () -> T) {
    data.properties[name] = getter
  }

  fun OnCreate(body: () -> Unit) = data.onCreate.add(body)

  fun OnDestroy(body: () -> Unit) = data.onDestroy.add(body)

  fun OnStartObserving(event: String, body: () -> Unit) = data.onStartObserving.put(event, body)

  fun OnStopObserving(event: String, body: () -> Unit) = data.onStopObserving.put(event, body)

  fun OnNewIntent(body: (Intent) -> Unit) = data.onNewIntent.add(body)

  fun OnActivityEntersForeground(body: () -> Unit) = data.onActivityEntersForeground.add(body)

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) = data.onActivityResult.add(body)

  fun <V : AndroidView> View(viewClass: KClass<V>, body: ViewDefinitionBuilder<V>.() -> Unit) {
    data.views += ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  internal fun build() = data.also {
    // A missing Name throws in this stub, whereas Expo falls back to the simple name of the
    // module's class.
    it.name = requireNotNull(name) { "A module needs a Name" }
    it.events += events
    it.functions += functions
  }
}

/** What one module's definition declared. */
class ModuleDefinitionData internal constructor() {
  var name = ""
    internal set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, ExpoFunction>()
  val constants = mutableMapOf<String, () -> Any?>()
  val properties = mutableMapOf<String, () -> Any?>()
  val views = mutableListOf<ViewDefinition>()
  internal val onCreate = mutableListOf<() -> Unit>()
  internal val onDestroy = mutableListOf<() -> Unit>()
  internal val onStartObserving = mutableMapOf<String, () -> Unit>()
  internal val onStopObserving = mutableMapOf<String, () -> Unit>()
  internal val onNewIntent = mutableListOf<(Intent) -> Unit>()
  internal val onActivityEntersForeground = mutableListOf<() -> Unit>()
  internal val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
}

@Suppress("FunctionName")
fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
