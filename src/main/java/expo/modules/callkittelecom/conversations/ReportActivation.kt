/*
 * Activates a call unless it is held, calling setActive only when not already active.
 */
package expo.modules.callkittelecom.conversations

internal suspend fun reportActivation(current: ConversationEngine.Call, engine: ConversationEngine, id: String) {
  if (current.state["status"] == "held") return
  if (!current.active) engine.control(id).setActive().let(engine::checked)
  engine.requireLive(current)
  current.active = true
  // Audio is told of activation only when no media is attached.
  if (current.media == null) current.audio.coreActivated()
}
