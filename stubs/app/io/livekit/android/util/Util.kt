// Stand-in for the LiveKit Android SDK's utilities (see README).
package io.livekit.android.util

import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.Flow

enum class LoggingLevel { VERBOSE, INFO, DEBUG, WARN, ERROR, WTF, OFF }

/** An object whose observable properties give a flow of their values, by property name. */
interface FlowObservable {
  fun flowOf(property: String): Flow<*>
}

/** The flow of an observable property, current value first: `participant::permissions.flow`. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: Flow<T>
  get() = ((this as CallableReference).boundReceiver as FlowObservable).flowOf(name) as Flow<T>
