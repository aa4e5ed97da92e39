// Stand-in for expo-modules-core (see README): a view's event, named after its property, that
// reaches JavaScript when the view calls it.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(view, property.name)
}

@Suppress("FunctionName")
fun MapEventDispatcher() = EventDispatcher<Map<String, Any?>>()

class ViewEventCallback<T>(private val view: ExpoView, private val name: String) {
  operator fun invoke(body: T) = view.appContext.emit(view, name, body)
}
