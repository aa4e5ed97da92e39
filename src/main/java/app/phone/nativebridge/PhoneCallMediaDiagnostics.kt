/*
 * Turns on verbose LiveKit logging and registers a listener that writes each native media signal
 * to logcat under "CallMedia".
 */
package app.phone.nativebridge

import android.util.Log
import expo.modules.callkittelecom.conversations.NativeMediaSignals
import io.livekit.android.LiveKit
import io.livekit.android.util.LoggingLevel

/** Enables LiveKit debug logging and logs every native media signal. */
object PhoneCallMediaDiagnostics {
  fun install() {
    LiveKit.loggingLevel = LoggingLevel.DEBUG
    // Observers accumulate, so each call to install adds one more logger.
    NativeMediaSignals.observers.add { signal ->
      Log.i(
        "CallMedia",
        "${signal.stage.value} id=${signal.serverCallId} " +
          "t=${signal.elapsedRealtimeNanos} m=${signal.measurements} r=${signal.reason}",
      )
    }
  }
}
