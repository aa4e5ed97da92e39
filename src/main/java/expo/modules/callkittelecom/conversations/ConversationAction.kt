package expo.modules.callkittelecom.conversations

/**
 * An action on a call that the app's [ConversationActionHandler] is asked about. The engine
 * names each one by what is done to the call (Answer, Decline, End, Hold, Mute); the app reads
 * the same actions by what they ask of its server, through the groups below.
 */
sealed interface ConversationAction {
  val conversationId: String
  val serverCallId: String?
  /** "app" or "system", as [NativeActionOrigin.wireValue]. */
  val origin: String
  /** The id the app keys its call legs by: the server call id. */
  val controlId: String? get() = serverCallId
  val mediaAttemptId: String? get() = null
  val inviteBeforeServerMissing: Boolean get() = false

  sealed interface AnswerRequested : ConversationAction
  sealed interface PlacementRequested : ConversationAction {
    val display: Map<String, Any?>
  }
  sealed interface PlacementFailed : ConversationAction
  sealed interface RemoteEnded : ConversationAction
  sealed interface ServerEndRequested : ConversationAction
  sealed interface TerminalRequested : ConversationAction

  data class Answer(
    override val conversationId: String,
    override val serverCallId: String?,
    override val origin: String,
  ) : AnswerRequested

  data class Decline(
    override val conversationId: String,
    override val serverCallId: String?,
    override val origin: String,
  ) : ServerEndRequested

  data class End(
    override val conversationId: String,
    override val serverCallId: String?,
    override val origin: String,
  ) : TerminalRequested

  data class Hold(
    override val conversationId: String,
    override val serverCallId: String?,
    override val origin: String,
    val held: Boolean,
  ) : ConversationAction

  data class Mute(
    override val conversationId: String,
    override val serverCallId: String?,
    override val origin: String,
    val muted: Boolean,
  ) : ConversationAction
}
