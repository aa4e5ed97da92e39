package expo.modules.callkittelecom.conversations

/**
 * Boxes a value of T, which may itself be null.
 */
private data class NativeDeadlineResult<T>(val value: T)
