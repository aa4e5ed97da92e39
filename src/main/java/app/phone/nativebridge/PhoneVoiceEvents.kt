package app.phone.nativebridge

import android.os.Handler
import android.os.Looper

/** Process-wide state-change channel; emitter callbacks are posted to the main thread. */
internal object PhoneVoiceEvents {
  /**
   * Created lazily, on the first posted callback.
   */
  private val main by lazy { Handler(Looper.getMainLooper()) }
  val emitter = PhoneStateEmitter { main.post(it) }

  fun changed() = emitter.changed()
}
