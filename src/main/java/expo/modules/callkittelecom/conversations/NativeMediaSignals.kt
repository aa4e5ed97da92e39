/*
 * Broadcasts media stage signals. `emit` stamps each signal with elapsed realtime unless a time is
 * given, then posts delivery to the main looper, so observers always run on the main thread.
 */
package expo.modules.callkittelecom.conversations

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet

internal object NativeMediaSignals {
  val observers = CopyOnWriteArraySet<NativeMediaObserver>()
  private val main = Handler(Looper.getMainLooper())

  fun emit(
    serverCallId: String,
    stage: NativeMediaStage,
    measurements: Map<String, Long> = emptyMap(),
    observedAtNanos: Long = SystemClock.elapsedRealtimeNanos(),
    reason: String? = null,
    prewarmFailure: NativePrewarmFailure? = null,
  ) {
    val signal = NativeMediaSignal(
      serverCallId = serverCallId,
      stage = stage,
      elapsedRealtimeNanos = observedAtNanos,
      measurements = measurements,
      reason = reason,
      prewarmFailure = prewarmFailure,
    )
    // `runCatching` stops one throwing observer from blocking the rest; the copy-on-write set
    // tolerates changes during iteration.
    main.post { observers.forEach { runCatching { it.onSignal(signal) } } }
  }
}
