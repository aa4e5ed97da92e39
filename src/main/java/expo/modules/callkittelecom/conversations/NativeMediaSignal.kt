/*
 * Immutable record of one media stage for a server call, with elapsed-realtime nanoseconds and
 * optional details.
 */
package expo.modules.callkittelecom.conversations

data class NativeMediaSignal(
  val serverCallId: String,
  val stage: NativeMediaStage,
  val elapsedRealtimeNanos: Long,
  val measurements: Map<String, Long> = emptyMap(),
  val reason: String? = null,
  val prewarmFailure: NativePrewarmFailure? = null,
)
