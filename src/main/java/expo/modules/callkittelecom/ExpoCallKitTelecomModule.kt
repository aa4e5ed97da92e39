package expo.modules.callkittelecom

import expo.modules.callkittelecom.conversations.CommandRejection
import expo.modules.callkittelecom.conversations.ConversationEngine
import expo.modules.callkittelecom.conversations.MediaPermissions
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ExpoCallKitTelecomModule : Module() {
  private lateinit var engine: ConversationEngine
  private var epoch = 0L
  /**
   * Identity token for this module instance; it is compared by reference, so every instance has
   * its own.
   */
  private val owner = Any()

  /**
   * Lazy so appContext is read only when a permission function first runs, not at construction.
   */
  private val mediaPermissions by lazy {
    MediaPermissions(ExpoMediaPermissionAccess(appContext))
  }

  override fun definition() = ModuleDefinition {
    Name("VoIPConversations")
    Events(
      "conversationsChanged",
      "audioRoutesChanged",
      "pushTokenUpdated",
      "handlerAction",
      "actionCancelled",
      "conversationEvent"
    )

    OnCreate {
      // Without a React context the engine is never fetched and stays uninitialized.
      val context = appContext.reactContext ?: return@OnCreate
      engine = ConversationEngine.get(context)
      engine.jobs.launch { engine.onReactContextReady(this@ExpoCallKitTelecomModule, context) }
    }
    OnDestroy {
      // The guard is needed because OnCreate may have returned before assigning engine.
      if (::engine.isInitialized) engine.jobs.launch { engine.onModuleDestroyed(this@ExpoCallKitTelecomModule) }
    }

    Property("snapshot") { engine.snapshot }
    Property("mediaAdapter") { engine.mediaAdapter }

    AsyncFunction("getConversations") Coroutine { -> command { engine.core.listConversations() } }
    AsyncFunction("getAudioRoutes") Coroutine { -> command { engine.audioController.availableRoutes() } }
    AsyncFunction("getPushToken") Coroutine { -> command { engine.pushToken } }
    AsyncFunction("getMediaPermissions") Coroutine { -> command { mediaPermissions.status(locallyRejected = false) } }
    AsyncFunction("requestMediaPermissions") Coroutine { permissions: List<String> ->
      command { mediaPermissions.request(permissions) }
    }
    AsyncFunction("conversationMediaReadiness") Coroutine { id: String ->
      command { engine.media.readiness(id, mediaPermissions.status()) }
    }

    AsyncFunction("reportIncomingConversation") Coroutine { request: Map<String, Any?> -> command {
      engine.core.reportIncomingConversation(request)
    } }
    AsyncFunction("receiveCallEnded") Coroutine { request: Map<String, Any?> -> command {
      engine.core.receiveRemoteCallEnded(request)
    } }
    AsyncFunction("startConversation") Coroutine { request: Map<String, Any?> -> command {
      engine.core.startOutgoingConversation(request)
    } }
    AsyncFunction("joinConversation") Coroutine { id: String -> command {
      engine.core.joinConversation(id)
    } }
    AsyncFunction("endConversation") Coroutine { id: String -> command {
      engine.core.endConversation(id)
    } }
    AsyncFunction("setHeld") Coroutine { id: String, held: Boolean -> command { engine.conversationController.setHeld(id, held) } }
    AsyncFunction("setMuted") Coroutine { id: String, muted: Boolean -> command { engine.conversationController.setMuted(id, muted) } }
    AsyncFunction("setConversationVideo") Coroutine { id: String, enabled: Boolean -> command { engine.conversationController.setVideo(id, enabled) } }
    AsyncFunction("playTones") Coroutine { id: String, digits: String -> command { engine.conversationController.playTones(id, digits) } }
    AsyncFunction("mergeConversations") Coroutine { primary: String, secondary: String -> command { engine.core.mergeConversations(primary, secondary) } }
    AsyncFunction("reportConversation") Coroutine { id: String, options: Map<String, Any?> -> command { engine.core.reportConversation(id, options) } }
    AsyncFunction("selectAudioRoute") Coroutine { id: String -> command { engine.audioController.selectAudioRoute(id) } }

    // Fire-and-forget: returns Unit at once, before the engine has acted; owner lets the engine
    // tell which module instance sent the call.
    Function("setHandlerAttached") { attached: Boolean, epoch: Int -> engine.jobs.launch { engine.setHandlerAttached(owner, attached, epoch) }; Unit }
    // The trailing map argument is part of the JS signature but is not forwarded.
    Function("settleAction") { id: String, epoch: Int, success: Boolean, _: Map<String, Any?>? -> engine.jobs.launch { engine.settleAction(owner, id, epoch, success) }; Unit }
  }

  /**
   * Runs each command in the engine's own scope rather than the caller's coroutine; await suspends
   * the JS call until the body finishes.
   */
  private suspend fun <T> command(body: suspend () -> T): T {
    return engine.jobs.async {
      try {
        // A module instance that no longer owns the bridge fails here; the IllegalStateException
        // from check takes the same rejection path as any other error.
        check(engine.bridgeOwner === owner)
        body()
      } catch (error: Exception) {
        val rejection = CommandRejection.from(error)
        throw CodedException(rejection.code, rejection.encodedMessage, null)
      }
    }.await()
  }
}
