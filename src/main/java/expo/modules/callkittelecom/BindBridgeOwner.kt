package expo.modules.callkittelecom

/** Unbinds the engine's bridge, but only while this module still owns it. */
internal suspend fun bindBridgeOwner(module: ExpoCallKitTelecomModule) {
  // Reference identity, so a module that lost ownership never unbinds another module's bridge.
  if (module.engine.bridgeOwner === module.owner) {
    // After unbinding, reports go to a callback that discards them.
    module.engine.bind(null, NoOpBindCallback)
  }
}
