/*
 * Turns incoming Firebase data messages into native call handling. `handle` passes the message
 * data to `receive`, which decodes it with the current decoder; a failed or null decode returns
 * false and launches nothing. On success, a job on the conversation engine gets the cached
 * `NativeCallPush` handler, creating it on first use, and hands it the decoded push, whether the
 * original priority was high, and the admission policy. `configure` replaces the decoder and the
 * admission policy together, and `newToken` forwards refreshed tokens to the engine.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import expo.modules.callkittelecom.CallPushJavaScript
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal object CallPushIntake {
  private data class Configuration(
    val decoder: CallPushDecoder,
    val admission: CallPushAdmission
  )

  /**
   * Starts null and is filled inside the launched job the first time a push is handled, then
   * reused.
   */
  internal var handler: NativeCallPush? = null

  /**
   * Keeping decoder and admission in one volatile object means a `configure` call swaps both at
   * once, so other threads see them as a matching pair.
   */
  @Volatile
  private var configuration = Configuration(
    decoder = DefaultCallPushDecoder,
    admission = object : CallPushAdmission {
      // The default policy admits every decoded push.
      override suspend fun admit(push: IncomingCallPush): CallPushDecision = CallPushDecision.Admit
    }
  )

  @JvmStatic
  fun configure(
    decoder: CallPushDecoder = DefaultCallPushDecoder,
    admission: CallPushAdmission = object : CallPushAdmission {
      override suspend fun admit(push: IncomingCallPush): CallPushDecision = CallPushDecision.Admit
    }
  ) {
    configuration = Configuration(decoder, admission)
  }

  @JvmStatic
  fun handle(context: Context, message: RemoteMessage): Boolean =
    receive(message.data) { decoded, admission ->
      val conversationEngine = ConversationEngine.get(context)
      conversationEngine.jobs.launch {
        try {
          val pushHandler = handler ?: NativeCallPush(conversationEngine) {
            CallPushJavaScript.warm(conversationEngine.context)
          }.also { handler = it }
          pushHandler.handle(
            decoded = decoded,
            highPriority = message.originalPriority == RemoteMessage.PRIORITY_HIGH,
            admission = admission
          )
        } catch (error: CancellationException) {
          // Cancellation is rethrown so the engine job ends as cancelled instead of being
          // swallowed by the catch-all below.
          throw error
        } catch (_: Exception) {
          // Failures while handling the push are dropped here.
        }
      }
    }

  internal fun receive(
    data: Map<String, String>,
    dispatch: (DecodedCallPush, CallPushAdmission) -> Unit
  ): Boolean {
    // Reading the configuration once means the decoder and the admission used for this push come
    // from the same `configure` call, even if another call happens meanwhile.
    val current = configuration
    val decoded = try {
      current.decoder.decode(data)
    } catch (_: Exception) {
      null
    } ?: return false
    dispatch(decoded, current.admission)
    return true
  }

  @JvmStatic
  fun newToken(context: Context, token: String) {
    val conversationEngine = ConversationEngine.get(context)
    conversationEngine.jobs.launch { conversationEngine.updatePushToken(token) }
  }
}
