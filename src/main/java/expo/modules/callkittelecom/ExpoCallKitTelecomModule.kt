/*
 * Exposes a native module named "VoIPConversations" whose functions and properties delegate to a
 * shared ConversationEngine obtained in OnCreate. Each async function goes through command, which
 * runs its body on the engine's jobs scope only while the engine's bridgeOwner is this module's
 * owner token, and turns any exception into a CodedException built by CommandRejection. Handler
 * attachment and action settlement are launched without waiting and are tagged with the same
 * owner. If reactContext is null at creation, engine stays uninitialized, and every member except
 * OnDestroy assumes it is set.
 */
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
  /**
   * Assigned only in OnCreate; OnDestroy checks isInitialized, but properties and functions read
   * it directly.
   */
  internal lateinit var engine: ConversationEngine
  internal var epoch = 0L
  /**
   * Identity token for this module instance; command compares it with ===, so only reference
   * identity counts, not contents.
   */
  internal val owner = Any()

  /**
   * Lazy, so MediaPermissions is built on first use from appContext rather than when the module is
   * constructed.
   */
  internal val mediaPermissions by lazy {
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
      val context = appContext.reactContext ?: return@OnCreate
      engine = ConversationEngine.get(context)
      // Readiness work is launched on the engine's scope, so OnCreate returns without waiting for
      // it.
      engine.jobs.launch { engine.onReactContextReady(this@ExpoCallKitTelecomModule, context) }
    }
    OnDestroy {
      if (::engine.isInitialized) engine.jobs.launch { engine.onModuleDestroyed(this@ExpoCallKitTelecomModule) }
    }

    // Properties read the engine directly without command, so they skip the owner check and error
    // mapping.
    Property("snapshot") { engine.snapshot }
    Property("mediaAdapter") { engine.mediaAdapter }

    AsyncFunction("getConversations") Coroutine { -> command { engine.snapshot } }
    AsyncFunction("getAudioRoutes") Coroutine { -> command { engine.audioRoutes() } }
    AsyncFunction("getPushToken") Coroutine { -> command { engine.pushTokenSnapshot() } }
    AsyncFunction("getMediaPermissions") Coroutine { -> command { mediaPermissions.get() } }
    AsyncFunction("requestMediaPermissions") Coroutine { permissions: List<String> ->
      command { mediaPermissions.request(permissions) }
    }
    AsyncFunction("conversationMediaReadiness") Coroutine { id: String ->
      command { ConversationMediaReadiness(this@ExpoCallKitTelecomModule, id).run() }
    }

    AsyncFunction("reportIncomingConversation") Coroutine { request: Map<String, Any?> -> command {
      ReportIncomingConversation(this@ExpoCallKitTelecomModule, request).run()
    } }
    AsyncFunction("receiveCallEnded") Coroutine { request: Map<String, Any?> -> command {
      ReceiveCallEnded(this@ExpoCallKitTelecomModule, request).run()
    } }
    AsyncFunction("startConversation") Coroutine { request: Map<String, Any?> -> command {
      StartConversation(this@ExpoCallKitTelecomModule, request).run()
    } }
    AsyncFunction("joinConversation") Coroutine { id: String -> command {
      JoinConversation(this@ExpoCallKitTelecomModule, id).run()
    } }
    AsyncFunction("endConversation") Coroutine { id: String -> command {
      endConversation(this@ExpoCallKitTelecomModule, id)
    } }
    AsyncFunction("setHeld") Coroutine { id: String, held: Boolean -> command { holdConversation(this@ExpoCallKitTelecomModule, id, held) } }
    AsyncFunction("setMuted") Coroutine { id: String, muted: Boolean -> command { muteConversation(this@ExpoCallKitTelecomModule, id, muted) } }
    AsyncFunction("setConversationVideo") Coroutine { id: String, enabled: Boolean -> command { setVideoConversation(this@ExpoCallKitTelecomModule, id, enabled) } }
    AsyncFunction("playTones") Coroutine { id: String, digits: String -> command { tonesConversation(this@ExpoCallKitTelecomModule, id, digits) } }
    // Both ids are ignored; wrapping unsupportedAction in command means anything it throws reaches
    // JS as a coded rejection, like other commands.
    AsyncFunction("mergeConversations") Coroutine { primary: String, secondary: String -> command { unsupportedAction() } }
    AsyncFunction("reportConversation") Coroutine { id: String, options: Map<String, Any?> -> command { reportConversation(this@ExpoCallKitTelecomModule, id, options) } }
    AsyncFunction("selectAudioRoute") Coroutine { id: String -> command { selectRoute(this@ExpoCallKitTelecomModule, id) } }

    // Returns Unit at once, so JS gets control back before the engine applies the change; the
    // epoch parameter shadows the module's epoch field.
    Function("setHandlerAttached") { attached: Boolean, epoch: Int -> engine.jobs.launch { engine.setHandlerAttached(owner, attached, epoch) }; Unit }
    // The trailing map argument is part of the JS signature but is not forwarded.
    Function("settleAction") { id: String, epoch: Int, success: Boolean, _: Map<String, Any?>? -> engine.jobs.launch { engine.settleAction(owner, id, epoch, success) }; Unit }
  }

  /**
   * Runs body inside engine.jobs and awaits it. If another module instance has become bridgeOwner,
   * check throws, and the catch rethrows that as a CodedException whose code and message come from
   * CommandRejection.from. Exceptions thrown by body are converted the same way.
   */
  private suspend fun <T> command(body: suspend () -> T): T {
    return engine.jobs.async {
      try {
        check(engine.bridgeOwner === owner)
        body()
      } catch (error: Exception) {
        val rejection = CommandRejection.from(error)
        throw CodedException(rejection.code, rejection.encodedMessage, null)
      }
    }.await()
  }
}
