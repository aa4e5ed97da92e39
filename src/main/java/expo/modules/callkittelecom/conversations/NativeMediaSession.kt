/*
 * Contract for a native media backend whose lifecycle calls suspend. By default it reports the
 * CONNECT stage and prepared, ignores listener registration, and `playTones` throws "unsupported"
 * unless overridden.
 */
package expo.modules.callkittelecom.conversations

interface NativeMediaSession {
  val prewarmStage: NativePrewarmStage get() = NativePrewarmStage.CONNECT
  suspend fun prewarm(payload: Map<String, Any?>)
  val isPrepared get() = true
  suspend fun activate()
  suspend fun setHeld(held: Boolean)
  suspend fun setMuted(muted: Boolean)
  suspend fun playTones(digits: String): Unit = throw IllegalStateException("unsupported")
  fun setFailureListener(listener: () -> Unit) {}
  fun setConnectionListener(listener: (NativeMediaConnection) -> Unit) {}
  fun setDisconnectListener(listener: (NativeMediaDisconnection) -> Unit) {}
  fun setPreparationFailureListener(listener: (NativePrewarmFailure) -> Unit) {}
  fun setAnswerFailureReasonListener(listener: (NativeAnswerFailureReason) -> Unit) {}
  suspend fun close(reason: String)
}
