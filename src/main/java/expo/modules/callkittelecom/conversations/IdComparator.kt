/*
 * Orders map elements by their string "id"; any other element type makes the casts throw.
 */
package expo.modules.callkittelecom.conversations

internal class IdComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    @Suppress("UNCHECKED_CAST")
    return compareValues((a as Map<String, Any?>)["id"] as String, (b as Map<String, Any?>)["id"] as String)
  }
}
