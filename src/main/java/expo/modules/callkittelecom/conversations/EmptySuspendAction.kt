/*
 * Private suspend function that does nothing and returns Unit.
 */
package expo.modules.callkittelecom.conversations

private suspend fun emptySuspendAction() = Unit
