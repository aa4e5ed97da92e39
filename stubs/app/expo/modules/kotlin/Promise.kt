// Stand-in for expo-modules-core (see README): the promise an AsyncFunction settles by hand.
package expo.modules.kotlin

/** Settles one JavaScript call: with a value, or with a coded rejection. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
