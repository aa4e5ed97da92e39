/*
 * Coroutine context element, stored under its own Key, that reads a remaining time budget on each
 * call.
 */
package expo.modules.callkittelecom.conversations

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class NativeMediaBudget(private val remaining: () -> Long) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<NativeMediaBudget>
    /**
     * Re-reads the supplier every time and clamps it, so -250 becomes 0.
     */
    fun remainingMs() = remaining().coerceAtLeast(0)
}
