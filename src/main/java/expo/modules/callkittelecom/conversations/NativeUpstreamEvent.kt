package expo.modules.callkittelecom.conversations

/**
 * What happened to a system call, told to the app that owns its leg: [conversationId] is the id
 * the app keys the leg by (the server call id for pushed calls, the conversation id otherwise).
 */
sealed interface NativeUpstreamEvent {
  val systemCallId: String
  val conversationId: String?

  /** Who asked for the call and which server call and invitation it belongs to. */
  data class Reference(val owner: String, val serverCallId: String, val invitationId: String?)

  /** The system placed the call. */
  data class Placed(
    override val systemCallId: String,
    val reference: Reference,
    override val conversationId: String? = reference.serverCallId,
  ) : NativeUpstreamEvent

  /** A pending placement was cancelled before the system placed it. */
  data class Cancelled(override val systemCallId: String, override val conversationId: String?) : NativeUpstreamEvent

  /** The system could not place the call. */
  data class PlacementFailed(override val systemCallId: String, override val conversationId: String?) : NativeUpstreamEvent

  /** An answered call's media started connecting. */
  data class MediaConnecting(override val systemCallId: String, override val conversationId: String?) : NativeUpstreamEvent
}

/** A native timing point of a call, by its logical [callId]. */
data class NativeMediaTiming(
  val stage: NativeMediaStage,
  val callId: String,
  val identity: String?,
  val elapsedRealtimeNanos: Long,
)
