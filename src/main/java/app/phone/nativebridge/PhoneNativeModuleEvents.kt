/*
 * Turns PhoneNativeModule into callbacks that producers can hold: each listener class forwards
 * what it is given, or what it reads, to module.sendEvent under one fixed event name. Each OnStop
 * object undoes its counterpart by nulling the matching slot in PhoneVoiceEvents,
 * PhoneCallSurfaceInbox, PhoneV2Calls or PhoneAlertPush.
 */
package app.phone.nativebridge

/** Sends each voice state snapshot as onVoiceState. */
internal class PhoneNativeModuleVoiceListener(private val module: PhoneNativeModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(state: Map<String, Any?>) = module.sendEvent("onVoiceState", state)
}

/** Sends each queued call-surface action as onCallSurfaceAction. */
internal class PhoneNativeModuleSurfaceListener(private val module: PhoneNativeModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(action: Map<String, Any?>) = module.sendEvent("onCallSurfaceAction", action)
}

/** Sends conversation telemetry as onConversationTelemetry. */
internal class PhoneNativeModuleTelemetry(private val module: PhoneNativeModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(values: Map<String, Any?>) = module.sendEvent("onConversationTelemetry", values)
}

/** Sends the owner-alert push state as onAlertPushState. */
internal class PhoneNativeModuleAlertState(private val module: PhoneNativeModule) : () -> Unit {
  /**
   * The state is read from PhoneAlertPush afresh on each call rather than passed in.
   */
  override fun invoke() = module.sendEvent("onAlertPushState", PhoneAlertPush.state(module.context))
}

/** Sends the owner alert just opened as onOwnerAlertOpen. */
internal class PhoneNativeModuleAlertOpen(private val module: PhoneNativeModule) : () -> Unit {
  override fun invoke() {
    // Nothing is sent when no alert is pending.
    PhoneAlertPush.pending(module.context)?.let { module.sendEvent("onOwnerAlertOpen", it) }
  }
}

internal object OnStopVoice : () -> Unit {
  override fun invoke() = PhoneVoiceEvents.emitter.setListener(null)
}

internal object OnStopSurface : () -> Unit {
  /**
   * With no listener, PhoneCallSurfaceInbox.enqueue still writes the action to its file, so it can
   * be read later through pending.
   */
  override fun invoke() = PhoneCallSurfaceInbox.setListener(null)
}

internal object OnStopTelemetry : () -> Unit {
  override fun invoke() {
    PhoneV2Calls.telemetry = null
  }
}

internal object OnStopAlertState : () -> Unit {
  override fun invoke() {
    PhoneAlertPush.stateListener = null
  }
}

internal object OnStopAlertOpen : () -> Unit {
  override fun invoke() {
    PhoneAlertPush.openListener = null
  }
}
