/*
 * Exception with the fixed message PREJOIN_CLOSE_FAILED that wraps the underlying cause.
 */
package expo.modules.callkittelecom.conversations

internal class NativePrejoinRetirementFailure(cause: Throwable) :
    Exception("PREJOIN_CLOSE_FAILED", cause)
