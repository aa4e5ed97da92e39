package expo.modules.callkittelecom.conversations

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The placement handshake with the JS action handler. An outgoing call is placed only once the
 * attached handler settles its `handlerAction` as a success; with no handler attached it is
 * placed only when unhandled actions are accepted. Connection reports that arrive while the action
 * is pending are held and handed back by [place]. Actions belong to the handler epoch they were
 * sent under: a settle from another epoch is ignored, and a new attachment cancels what the old
 * one left pending (`actionCancelled`).
 */
internal class StartPlacementCoordinator(
  private val emit: (String, Map<String, Any?>) -> Unit,
  /** Called when the set of pending actions changes, as they show in the snapshot. */
  private val changed: () -> Unit,
  private val deadlineMillis: Long = PLACEMENT_DEADLINE_MILLIS,
) {
  private class Action(val id: String, val epoch: Long) {
    val settled = CompletableDeferred<Boolean>()
    var report: PlacementConnectionReport? = null
  }

  var acceptUnhandled = false
  var epoch = 0L
    private set
  private var attached = false
  private var sequence = 0L
  private val actions = LinkedHashMap<String, Action>()

  fun pending(conversationId: String): Map<String, Any?>? =
    actions[conversationId]?.let { mapOf("action" to "start", "actionId" to it.id) }

  /**
   * Asks the handler to place the call and waits for its answer. Returns the connection report
   * held meanwhile, or null when none arrived.
   */
  suspend fun place(conversationId: String, state: Map<String, Any?>): PlacementConnectionReport? {
    if (!attached) {
      if (acceptUnhandled) return null
      throw ConversationFailure("refused", message = "No action handler attached")
    }
    val action = Action("start:${++sequence}", epoch)
    actions[conversationId] = action
    changed()
    emit(
      "handlerAction",
      mapOf("id" to action.id, "epoch" to action.epoch, "type" to "start", "conversationId" to conversationId, "conversation" to state),
    )
    try {
      val success = withTimeoutOrNull(deadlineMillis) { action.settled.await() }
      if (success == null) {
        cancel(conversationId, PlacementCancellation.DEADLINE)
        throw ConversationFailure("deadline_exceeded")
      }
      if (!success) throw ConversationFailure("refused", message = "Action refused by handler")
      return action.report
    } finally {
      if (actions[conversationId] === action) {
        actions.remove(conversationId)
        changed()
      }
    }
  }

  /** Holds a report for a call whose placement is pending; false when none is. */
  fun deferReport(conversationId: String, report: PlacementConnectionReport): Boolean {
    val action = actions[conversationId] ?: return false
    // A connected report is never replaced by a later connecting one.
    if (action.report != PlacementConnectionReport.CONNECTED) action.report = report
    return true
  }

  fun settle(id: String, epoch: Long, success: Boolean) {
    if (epoch != this.epoch) return
    actions.values.firstOrNull { it.id == id && it.epoch == epoch }?.settled?.complete(success)
  }

  fun attach(attached: Boolean, epoch: Long) {
    if (!attached || epoch != this.epoch) cancelAll(PlacementCancellation.REPLACED)
    this.attached = attached
    this.epoch = epoch
  }

  fun cancel(conversationId: String) = cancel(conversationId, PlacementCancellation.CANCELLED)

  /** A new bridge starts with no handler and nothing pending. */
  fun resetBridge() {
    cancelAll(PlacementCancellation.REPLACED)
    attached = false
  }

  private fun cancelAll(reason: PlacementCancellation) = actions.keys.toList().forEach { cancel(it, reason) }

  private fun cancel(conversationId: String, reason: PlacementCancellation) {
    val action = actions.remove(conversationId) ?: return
    action.settled.completeExceptionally(ConversationFailure("refused", message = reason.wireValue))
    emit("actionCancelled", mapOf("id" to action.id, "epoch" to action.epoch, "conversationId" to conversationId, "reason" to reason.wireValue))
    changed()
  }
}

/** How long the handler has to settle a placement. */
internal const val PLACEMENT_DEADLINE_MILLIS = 30_000L
