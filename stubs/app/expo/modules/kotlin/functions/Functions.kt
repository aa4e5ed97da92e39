// Stand-in for expo-modules-core (see README): a function that a module or view declares, kept
// with its argument types so that the host can call it by its JavaScript name.
package expo.modules.kotlin.functions

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Where an async function runs: the main thread, or the modules' own background queue. */
enum class Queues { MAIN, DEFAULT }

class ExpoFunction(
  val name: String,
  internal val argTypes: List<KType>,
  /** A Function runs at once on the caller's thread; an AsyncFunction on its [queue]. */
  internal val sync: Boolean,
  internal val body: suspend (Array<Any?>) -> Any?,
) {
  internal var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): ExpoFunction = apply { this.queue = queue }
}

/** `AsyncFunction(name)` awaiting its body in the `Coroutine` form. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class AsyncFunctionBuilder(@PublishedApi internal val name: String, @PublishedApi internal val add: (ExpoFunction) -> ExpoFunction) {
  infix fun <R> Coroutine(body: suspend () -> R) = add(ExpoFunction(name, listOf(), false) { body() })

  inline infix fun <R, reified P0> Coroutine(crossinline body: suspend (P0) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) })

  inline infix fun <R, reified P0, reified P1> Coroutine(crossinline body: suspend (P0, P1) -> R) =
    add(ExpoFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) })
}

/** Lets `import expo.modules.kotlin.functions.Coroutine` resolve; the builder's members take the call. */
@Suppress("FunctionName", "EXTENSION_SHADOWED_BY_MEMBER")
infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = Coroutine(body)
