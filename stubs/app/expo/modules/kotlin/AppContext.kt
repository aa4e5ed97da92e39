// Stand-in for expo-modules-core (see README): the host's context. It creates the modules, keeps
// what each definition declared, and lets a caller (the launcher or a test, in JavaScript's place)
// call functions, read constants and properties, observe events, create views and set their props.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.ExpoFunction
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.TypeConverter
import expo.modules.kotlin.views.ViewDefinition
import java.util.WeakHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ModuleHolder(val module: Module, val definition: ModuleDefinitionData)

class ModuleRegistry {
  /** The modules by their JavaScript name. */
  val registry = linkedMapOf<String, ModuleHolder>()
}

class AppContext(val reactContext: Context?) {
  val registry = ModuleRegistry()
  val permissions: Permissions? = reactContext?.let { AppPermissions(this, it) }
  val currentActivity: Activity? get() = (reactContext as? ReactContext)?.currentActivity

  /** Hears each event a module (source: the Module) or a view (source: the View) sends. */
  var onEvent: (source: Any, event: String, body: Any?) -> Unit = { _, _, _ -> }

  private val modulesQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }.asCoroutineDispatcher()
  private val scope = CoroutineScope(SupervisorJob())
  private val views = WeakHashMap<View, ViewDefinition>()
  private val listener = object : ActivityEventListener, LifecycleEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
      hooks { it.onActivityResult.forEach { hook -> hook(activity, OnActivityResultPayload(requestCode, resultCode, data)) } }

    override fun onNewIntent(intent: Intent) = hooks { it.onNewIntent.forEach { hook -> hook(intent) } }

    override fun onHostResume() = hooks { it.onActivityEntersForeground.forEach { hook -> hook() } }

    // This is empty in this stub, whereas Expo's host runs each module's
    // OnActivityEntersBackground hooks when the host pauses.
    override fun onHostPause() {}

    // This is empty in this stub, whereas Expo's host runs each module's OnActivityDestroys hooks
    // when the host is destroyed.
    override fun onHostDestroy() {}
  }

  init {
    (reactContext as? ReactContext)?.run {
      addActivityEventListener(listener)
      addLifecycleEventListener(listener)
    }
  }

  private fun hooks(body: (ModuleDefinitionData) -> Unit) = registry.registry.values.forEach { body(it.definition) }

  /** Creates [modules], registers each under its name, then runs their OnCreate. */
  fun create(modules: List<Class<out Module>>) {
    modules.forEach { type ->
      val module = type.getDeclaredConstructor().newInstance().also { it.appContext = this }
      val definition = module.definition()
      registry.registry[definition.name] = ModuleHolder(module, definition)
    }
    hooks { it.onCreate.forEach { hook -> hook() } }
  }

  /** Runs each module's OnDestroy and drops them. */
  fun destroy() {
    hooks { it.onDestroy.forEach { hook -> hook() } }
    registry.registry.clear()
    (reactContext as? ReactContext)?.run {
      removeActivityEventListener(listener)
      removeLifecycleEventListener(listener)
    }
    scope.cancel()
    modulesQueue.close()
  }

  private fun holder(module: String) =
    registry.registry[module] ?: throw CodedException("ERR_MODULE_NOT_FOUND", "No module named $module", null)

  /** A constant or property of [module], as JavaScript reads it. */
  fun get(module: String, name: String): Any? = holder(module).definition.let {
    (it.constants[name] ?: it.properties[name] ?: throw CodedException("ERR_NO_PROPERTY", "$module has no $name", null))()
  }

  /** Calls [function] of [module] with JSON-like [args]; [done] hears its result or its rejection. */
  fun call(module: String, function: String, args: List<Any?>, done: (Any?, CodedException?) -> Unit) {
    val holder = try { holder(module) } catch (error: CodedException) { return done(null, error) }
    run(holder.definition.functions[function], "$module.$function", args, done)
  }

  fun startObserving(module: String, event: String) = holder(module).definition.onStartObserving[event]?.invoke()

  fun stopObserving(module: String, event: String) = holder(module).definition.onStopObserving[event]?.invoke()

  internal fun emit(source: Any, event: String, body: Any?) {
    if (source !is View || views[source]?.events?.contains(event) == true) onEvent(source, event, body)
  }

  /** Creates the view that a module declares under [name]. */
  fun createView(name: String, context: Context): View {
    val definition = registry.registry.values.flatMap { it.definition.views }.firstOrNull { it.name == name }
      ?: throw CodedException("ERR_VIEW_NOT_FOUND", "No view named $name", null)
    return definition.create(context, this).also { views[it] = definition }
  }

  /** Sets [props] on [view], each converted to its declared type, then runs OnViewDidUpdateProps. */
  fun setProps(view: View, props: Map<String, Any?>) {
    val definition = views.getValue(view)
    props.forEach { (name, value) ->
      val prop = definition.props[name] ?: throw CodedException("ERR_NO_PROP", "${definition.name} has no prop $name", null)
      val converted = try { TypeConverter<Any?>(prop.type).convert(value, this) } catch (error: IllegalArgumentException) {
        throw CodedException("ERR_PROP_CAST", "${definition.name}.$name: ${error.message}", error)
      }
      prop.set(view, converted)
    }
    definition.onViewDidUpdateProps(view)
  }

  /** Calls a view function on [view], as [call] does for a module function. */
  fun callView(view: View, function: String, args: List<Any?>, done: (Any?, CodedException?) -> Unit) {
    val definition = views.getValue(view)
    run(definition.functions[function], "${definition.name}.$function", listOf(view) + args, done)
  }

  /** Runs the view's OnViewDestroys, as when JavaScript unmounts it. */
  fun destroyView(view: View) = views.remove(view)?.onViewDestroys?.invoke(view)

  private fun run(function: ExpoFunction?, name: String, args: List<Any?>, done: (Any?, CodedException?) -> Unit) {
    if (function == null) return done(null, CodedException("ERR_FUNCTION_NOT_FOUND", "No function $name", null))
    val promised = function.argTypes.lastOrNull()?.classifier == Promise::class
    val context = when {
      function.sync -> Dispatchers.Unconfined
      function.queue == Queues.MAIN -> Dispatchers.Main
      else -> modulesQueue
    }
    scope.launch(context) {
      try {
        val count = function.argTypes.size - if (promised) 1 else 0
        if (args.size > count) throw CodedException("ERR_ARGUMENTS", "$name takes $count arguments, got ${args.size}", null)
        val converted = (0 until count).map { index ->
          try { TypeConverter<Any?>(function.argTypes[index]).convert(args.getOrNull(index), this@AppContext) } catch (error: IllegalArgumentException) {
            throw CodedException("ERR_ARGUMENT_CAST", "$name argument $index: ${error.message}", error)
          }
        }
        val promise = if (promised) Settled(done) else null
        val result = function.body((converted + listOfNotNull(promise)).toTypedArray())
        if (promise == null) done(result.takeUnless { it == Unit }, null)
      } catch (error: Throwable) {
        done(null, error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.message ?: error.toString(), error))
      }
    }
  }

  private class Settled(private val done: (Any?, CodedException?) -> Unit) : Promise {
    override fun resolve(value: Any?) = done(value, null)

    override fun reject(code: String, message: String?, cause: Throwable?) = done(null, CodedException(code, message, cause))
  }
}
