/*
 * Boxes a single value of type T in a data class.
 */
package expo.modules.callkittelecom.conversations

internal data class NativeDeadlineResult<T>(val value: T)
