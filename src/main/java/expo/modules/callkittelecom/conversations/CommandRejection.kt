/*
 * Holds a command failure as a code and a message, and renders it either as a JSON string prefixed
 * with `expo-conversation:` or as a `ConversationCommandOutcome`. `from` maps exceptions onto
 * these codes, and only refused failures keep their own message text.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONObject

/** Command rejection that can be encoded as a message or turned into an outcome. */
internal class CommandRejection private constructor(
  val code: String,
  private val message: String,
  private val nativeCode: Int? = null
) {
  val encodedMessage: String
    get() {
      val payload = JSONObject().put("code", code).put("message", message)
      // The native fields are added only when a native code exists, e.g.
      // `{"code":"x","message":"y","nativeDomain":"androidx.core.telecom","nativeCode":3}`.
      nativeCode?.let {
        payload
          .put("nativeDomain", "androidx.core.telecom")
          .put("nativeCode", it)
      }
      return "expo-conversation:$payload"
    }

  /**
   * Only the code "refused" becomes `Refused`; every other code is converted through
   * `ConversationCommandCode.from`.
   */
  val outcome: ConversationCommandOutcome
    get() = when (code) {
      "refused" -> ConversationCommandOutcome.Refused(message)
      else -> ConversationCommandOutcome.Failed(
        code = ConversationCommandCode.from(code),
        message = message,
        nativeCode = nativeCode
      )
    }

  companion object {
    fun deadlineExceeded(): CommandRejection =
      CommandRejection("deadline_exceeded", "Conversation deadline exceeded")

    fun from(error: Exception): CommandRejection {
      // `TimeoutCancellationException` is a kind of `CancellationException`, so it must be tested
      // first, or timeouts would be rethrown instead of becoming "deadline_exceeded".
      if (error is TimeoutCancellationException) return deadlineExceeded()
      if (error is CancellationException) throw error
      if (error is ConversationFailure) {
        return CommandRejection(
          code = error.code,
          message = if (error.code == "refused") error.message.orEmpty()
          else "Conversation operation failed",
          nativeCode = error.nativeCode
        )
      }

      // Only known message codes are kept; any other message becomes "conversation".
      val publicMessage = error.message?.takeIf { it in setOf(
        "invalid_arguments",
        "unknown_conversation",
        "unsupported"
      ) }
      // For example, an exception whose message is "unsupported" yields code "unsupported", while
      // a message such as "bad" yields "conversation"; both get the same generic message.
      return CommandRejection(publicMessage ?: "conversation", "Conversation operation failed")
    }
  }
}
