/*
 * Maps a system command to an engine call with SYSTEM origin: answer joins, while decline and end
 * both end.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun notificationCommand(action: SystemCommandAction, engine: ConversationEngine, id: String) {
  // Any other action throws IllegalStateException.
  when (action) {
    SystemCommandAction.ANSWER -> engine.join(id, NativeActionOrigin.SYSTEM)
    SystemCommandAction.DECLINE, SystemCommandAction.END -> engine.end(id, NativeActionOrigin.SYSTEM)
    else -> error("unsupported")
  }
}
