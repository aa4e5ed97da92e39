// Stand-in for expo-modules-core (see README): the base class of every Expo module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** The host that created this module; set before its definition is read. */
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  /** Sends [name] with [body] to JavaScript's listeners of this module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}
