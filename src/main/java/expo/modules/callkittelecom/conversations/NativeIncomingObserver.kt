/*
 * Receives parsed incoming-call outcomes, and can be written as a lambda.
 */
package expo.modules.callkittelecom.conversations

internal fun interface NativeIncomingObserver { fun onOutcome(outcome: NativeIncomingOutcome) }
