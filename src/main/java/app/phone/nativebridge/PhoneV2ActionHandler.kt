package app.phone.nativebridge

import expo.modules.callkittelecom.conversations.ConversationAction
import expo.modules.callkittelecom.conversations.ConversationActionResult
import java.util.concurrent.CancellationException

/**
 * Decides one action on a leg: an answer proceeds with the media of its claim, a hold is refused,
 * and any other action proceeds after the server is told what it means for the call.
 */
internal class PhoneV2ActionHandler(
  private val isConnected: () -> Boolean,
  private val claim: suspend (ConversationAction.Answer) -> Map<String, Any?>,
  private val followUp: suspend (ConversationAction, String) -> Unit,
) {
  suspend fun handle(action: ConversationAction): ConversationActionResult {
    if (action is ConversationAction.Answer) {
      return try {
        ConversationActionResult.Proceed(claim(action))
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        ConversationActionResult.Refuse(PhoneV2ClaimReason.from(error).code)
      }
    }
    if (action is ConversationAction.Hold) return ConversationActionResult.Refuse("unsupportedHold")
    PhoneV2ActionProtocol.serverAction(action, isConnected())?.let { followUp(action, it) }
    return ConversationActionResult.Proceed()
  }
}
