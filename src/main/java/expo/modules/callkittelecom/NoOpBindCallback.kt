/*
 * A single shared callback taking a name and a report map, which ignores both and returns Unit.
 */
package expo.modules.callkittelecom

internal object NoOpBindCallback : (String, Map<String, Any?>) -> Unit {
  override fun invoke(name: String, report: Map<String, Any?>) = Unit
}
