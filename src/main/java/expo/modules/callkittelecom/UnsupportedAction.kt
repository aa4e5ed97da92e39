/*
 * Always throws IllegalStateException("unsupported"), and its Nothing return type lets callers use
 * it as any result.
 */
package expo.modules.callkittelecom

internal suspend fun unsupportedAction(): Nothing {
  error("unsupported")
}
