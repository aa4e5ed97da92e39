/*
 * Publishes system command outcomes. observe waits for the accepted result, by default up to 70
 * seconds. It then broadcasts the result on the shared flow and returns it to the caller.
 */
package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class SystemCommandOutcomes {
    private val events = MutableSharedFlow<SystemCommandOutcome>(
        extraBufferCapacity = SYSTEM_COMMAND_OUTCOME_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val flow: SharedFlow<SystemCommandOutcome> = events.asSharedFlow()

    suspend fun observe(
        id: String,
        action: SystemCommandAction,
        source: SystemCommandSource,
        accepted: Deferred<ConversationCommandOutcome>,
        timeoutMillis: Long = 70_000L,
    ): ConversationCommandOutcome {
        val outcome = accepted.awaitCommandOutcome(timeoutMillis)
        // tryEmit does not suspend here. When subscribers fall behind by more than 64 events, the
        // oldest unread outcome is dropped. With no subscribers, the event is lost.
        events.tryEmit(SystemCommandOutcome(id, action, source, outcome))
        return outcome
    }
}
