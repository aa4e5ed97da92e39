package expo.modules.callkittelecom

import expo.modules.callkittelecom.conversations.ConversationEngine

/** Unbinds the engine's bridge, but only while this module still owns it. */
internal suspend fun unbindBridge(module: ExpoCallKitTelecomModule) {
  // Reference identity, so a module that lost ownership never unbinds another module's bridge.
  if (module.engine.bridgeOwner === module.owner) {
    // After unbinding, reports go to a callback that discards them.
    module.engine.bind(null, NoOpBindCallback)
  }
}

/** The engine's side of the module's destruction. */
internal suspend fun ConversationEngine.onModuleDestroyed(module: ExpoCallKitTelecomModule) = unbindBridge(module)
