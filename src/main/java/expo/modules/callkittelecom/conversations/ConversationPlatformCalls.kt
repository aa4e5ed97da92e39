package expo.modules.callkittelecom.conversations

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Integrates a platform call into a conversation: reconciles its state with
 * the engine and publishes removals.
 */
object ConversationPlatformCalls {

  /**
   * SupervisorJob keeps one failed reconcile from cancelling the scope, so later calls can still
   * run here.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * tryEmit never fails: past 64 pending updates the oldest is dropped. There is no replay, so
   * late subscribers miss earlier removals.
   */
  private val updates = MutableSharedFlow<PlatformCallRemoved>(
    extraBufferCapacity = 64,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  val removed: SharedFlow<PlatformCallRemoved> = updates.asSharedFlow()

  /**
   * Asks the engine to reconcile the platform call attached to
   * [conversationId], running on the main dispatcher.
   */
  @JvmStatic
  suspend fun reconcile(context: Context, conversationId: String): PlatformCallReconcileOutcome {
    val app = context.applicationContext
    // The work runs in this object's scope on main, not the caller's. Engine exceptions come back
    // through await.
    return scope.async { ConversationEngine.get(app).reconcilePlatformCall(conversationId) }.await()
  }

  internal fun didRemove(update: PlatformCallRemoved) {
    updates.tryEmit(update)
  }
}
