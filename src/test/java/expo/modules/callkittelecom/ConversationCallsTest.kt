package expo.modules.callkittelecom

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.DisconnectCause
import com.google.firebase.messaging.RemoteMessage
import com.rentetro.phone.host.ShadowTelecomCalls
import com.rentetro.phone.host.TelecomCall
import expo.modules.ExpoModulesPackageList
import expo.modules.callkittelecom.conversations.*
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The call jobs of VoIPConversations and its engine, driven as JavaScript, Telecom and the app layer do. */
@RunWith(RobolectricTestRunner::class)
class ConversationCallsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Map<*, *>>>()

  init {
    // Each test is a fresh start of the process: the engine singleton is made again for this app.
    ConversationEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    CallPushIntake.handler = null
    // The engine's own jobs: these calls come straight to the module, so the phone layer that the
    // app's start configures (decisions, notifications and push admission for its own call legs)
    // stands aside.
    ConversationActions.configure(null)
    ConversationPresentation.configure(null)
    CallPushIntake.configure()
  }

  private val host = AppContext(app).apply {
    onEvent = { _, name, body -> events += name to body as Map<*, *> }
    create(ExpoModulesPackageList.getModulesList())
    // JavaScript carries these calls' media (NativeMediaTest runs the native media path).
    ConversationEngine.get(app).nativeMedia = AndroidNativeMedia.NONE
  }
  private val services = mutableMapOf<String, ServiceController<out Service>>()

  /** Ends what a test left, so the notification roster (static, like the process) starts empty. */
  @After fun reset() {
    ConversationActions.configure(null)
    ((call("getConversations") as Map<*, *>)["conversations"] as List<*>).map { it as Map<*, *> }
      .filter { it["status"] != "ended" }.forEach { runCatching { call("endConversation", it["id"]) } }
    idle(200)
  }

  /** Runs the main thread's due work, starting the services the app asked for as a device does. */
  private fun idle(ms: Long = 0) {
    generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
      val name = intent.component!!.className
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.withIntent(intent).startCommand(0, 1)
    }
    // [ms] of time passes in small steps, as on a device, so polls and schedules run in order.
    repeat((ms / 10).toInt().coerceAtLeast(1)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (ms > 0) 10 else 0))
      Thread.sleep(1)
    }
  }

  private fun send(function: String, vararg args: Any?): () -> Any? {
    var result: Pair<Any?, CodedException?>? = null
    host.call("VoIPConversations", function, args.toList()) { value, error -> result = value to error }
    return {
      until { result != null }
      result!!.second?.let { throw it } ?: result!!.first
    }
  }

  private fun call(function: String, vararg args: Any?) = send(function, *args)()

  private fun code(function: String, vararg args: Any?) = (runCatching { call(function, *args) }.exceptionOrNull() as CodedException).code

  private fun incoming(id: String, name: String = id) = call(
    "reportIncomingConversation",
    mapOf("eventId" to "ev-$id", "serverCallId" to id, "caller" to mapOf("handleType" to "phone", "value" to "+15551230000", "displayName" to name)),
  )

  private fun state(id: String) = ((call("getConversations") as Map<*, *>)["conversations"] as List<*>)
    .map { it as Map<*, *> }.singleOrNull { it["id"] == id }

  private fun status(id: String) = state(id)?.get("status")

  private fun telecom(name: String): TelecomCall = ShadowTelecomCalls.calls.single { it.attributes.displayName == name }

  private fun last(event: String) = events.last { it.first == event }.second

  /** Idles until [done], for at most 10 s of real time (other threads work in real time). */
  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) idle().also { check(System.currentTimeMillis() < end) { "timed out" } }
  }

  private fun conversationEvents(type: String) =
    events.filter { it.first == "conversationEvent" && it.second["type"] == type }.map { it.second["payload"] as Map<*, *> }

  /** The last published state of [id], ended ones included. */
  private fun published(id: String) = events.filter { it.first == "conversationsChanged" }
    .flatMap { it.second["conversations"] as List<*> }.map { it as Map<*, *> }.last { it["id"] == id }

  private fun ended(id: String) = published(id)["ended"] as Map<*, *>

  private fun answered(id: String): String {
    incoming(id)
    call("joinConversation", id)
    return id
  }

  @Test
  fun startPlacesAnOutgoingCallThroughTheHandlerAndReportsMoveItOn() {
    assertEquals("refused", code("startConversation", mapOf("id" to "out-none", "to" to mapOf("id" to "u0"))))
    call("setHandlerAttached", true, 7)
    val started = send("startConversation", mapOf("id" to "out-1", "to" to mapOf("id" to "u1", "displayName" to "Eve", "phoneNumber" to "+15550001")))
    val action = until { events.any { it.first == "handlerAction" } }.let { last("handlerAction") }
    assertEquals(listOf("start", "out-1", 7L), listOf(action["type"], action["conversationId"], (action["epoch"] as Number).toLong()))
    assertEquals(mapOf("action" to "start", "actionId" to action["id"]), state("out-1")!!["pending"])
    call("settleAction", action["id"], 7, true, null)
    assertEquals("out-1", started())
    assertEquals("dialing", status("out-1"))
    assertEquals("dialing", telecom("Eve").state)
    call("reportConversation", "out-1", mapOf("type" to "connecting"))
    assertEquals("connecting", status("out-1"))
    call("reportConversation", "out-1", mapOf("type" to "connected"))
    assertEquals("connected", status("out-1"))
    assertEquals("active", telecom("Eve").state)
    val members = listOf(mapOf("id" to "u1", "displayName" to "Eve Ash"))
    call("reportConversation", "out-1", mapOf("type" to "updated", "members" to members, "video" to true))
    assertEquals(listOf(members, true), state("out-1")!!.let { listOf(it["members"], it["isVideo"]) })
    assertEquals("server", conversationEvents("videoChanged").single()["source"])
    call("reportConversation", "out-1", mapOf("type" to "ended", "reason" to "remoteEnded"))
    assertEquals("remoteEnded", ended("out-1")["reason"])
    assertEquals("invalid_arguments", code("startConversation", mapOf("id" to "out-2", "to" to mapOf("id" to " "))))
  }

  @Test
  fun joinAnswersThroughTheHandlerAndTelecom() {
    answered("join-1")
    assertEquals("connecting", status("join-1"))
    assertEquals("active", telecom("join-1").state)
    ConversationActions.configure { ConversationActionResult.Refuse("busy") }
    incoming("join-2")
    assertEquals("refused", code("joinConversation", "join-2"))
    assertEquals(mapOf("kind" to "notPlaced"), ended("join-2")["failure"])
    var asked = false
    ConversationActions.configure { asked = true; delay(60_000); ConversationActionResult.Proceed() }
    incoming("join-3")
    val late = send("joinConversation", "join-3")
    while (!asked) idle()
    idle(3600)
    assertEquals("deadline_exceeded", (runCatching { late() }.exceptionOrNull() as CodedException).code)
    assertEquals("ended", published("join-3")["status"])
  }

  @Test
  fun controlsActOnALiveCallAndRefuseWhatTheyCannotDo() {
    val id = answered("ctl-1")
    call("setHeld", id, true)
    assertEquals("held", status(id))
    assertEquals("inactive", telecom(id).state)
    call("setHeld", id, false)
    assertEquals("active", telecom(id).state)
    call("setMuted", id, true)
    assertEquals(true, state(id)!!["isMuted"])
    call("setConversationVideo", id, true)
    assertEquals(mapOf("conversationId" to id, "isVideo" to true, "source" to "app"), conversationEvents("videoChanged").last())
    assertEquals("invalid_arguments", code("playTones", id, "12x"))
    assertEquals("unsupported", code("playTones", id, "12#"))
    assertEquals("unsupported", code("mergeConversations", id, "other"))
  }

  @Test
  fun audioRoutesComeFromTheCallsEndpoints() {
    val id = answered("route-1")
    val routes = call("getAudioRoutes") as Map<*, *>
    assertEquals(listOf("builtInReceiver", "builtInSpeaker"), (routes["routes"] as List<*>).map { (it as Map<*, *>)["type"] }.sortedBy { it.toString() })
    val speaker = (routes["routes"] as List<*>).map { it as Map<*, *> }.single { it["type"] == "builtInSpeaker" }
    call("selectAudioRoute", speaker["id"])
    assertEquals(speaker, last("audioRoutesChanged")["current"])
    assertEquals("Speaker", telecom(id).endpoint.endpointName)
    assertEquals("invalid_arguments", code("selectAudioRoute", "no-such-route"))
  }

  @Test
  fun mediaPermissionsAskOnlyFromTheForeground() {
    val id = answered("perm-1")
    val microphone = (call("getMediaPermissions") as Map<*, *>)["microphone"]
    assertEquals(mapOf("status" to "undetermined", "granted" to false, "canAskAgain" to true, "expires" to "never"), microphone)
    assertEquals("not_foreground", code("requestMediaPermissions", listOf("microphone")))
    assertEquals(mapOf("required" to listOf("microphone"), "missing" to listOf("microphone")), call("conversationMediaReadiness", id))
    assertEquals("unknown_conversation", code("conversationMediaReadiness", "nobody"))
  }

  @Test
  fun pushTokenHandlerProtocolAndMediaAdapter() {
    val before = (call("getPushToken") as Map<*, *>)["revision"] as Long
    CallPushIntake.newToken(app, "token-1")
    idle()
    assertEquals(mapOf("revision" to before + 1, "token" to mapOf("type" to "fcm", "value" to "token-1")), last("pushTokenUpdated"))
    assertEquals(last("pushTokenUpdated"), call("getPushToken"))
    assertEquals("webrtc", host.get("VoIPConversations", "mediaAdapter"))
    call("setHandlerAttached", true, 1)
    val started = send("startConversation", mapOf("id" to "out-epoch", "to" to mapOf("id" to "u2")))
    val action = until { events.any { it.first == "handlerAction" } }.let { last("handlerAction") }
    call("settleAction", action["id"], 0, true, null)
    call("setHandlerAttached", true, 2)
    assertEquals(mapOf("id" to action["id"], "epoch" to 1L, "conversationId" to "out-epoch", "reason" to "handlerReplaced"), last("actionCancelled"))
    assertEquals("refused", (runCatching { started() }.exceptionOrNull() as CodedException).code)
  }

  private fun shown(title: String): Notification? = app.getSystemService(NotificationManager::class.java).activeNotifications
    .map { it.notification }.lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

  /** Sends a notification's intent; an activity it starts is launched as the system does. */
  private fun fire(intent: PendingIntent) {
    intent.send()
    idle()
    shadowOf(app).nextStartedActivity?.let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup() }
    idle(1200)
  }

  private fun press(notification: Notification, button: String) = fire(notification.actions.single { it.title.toString() == button }.actionIntent)

  @Test
  fun callNotificationsAndTheirButtons() {
    incoming("note-1", "Fay")
    idle(1200)
    val ringing = shown("Fay")!!
    assertTrue(ringing.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(listOf("Decline", "Answer"), ringing.actions.map { it.title.toString() })
    // The full-screen intent opens ConversationActivity, which brings up the app.
    fire(ringing.fullScreenIntent)
    assertEquals("com.rentetro.phone.MainActivity", shadowOf(app).nextStartedActivity.component!!.className)
    press(ringing, "Answer")
    assertEquals("connecting", status("note-1"))
    val ongoing = shown("Fay")!!
    assertEquals("conversations-ongoing-v2", ongoing.channelId)
    incoming("note-2", "Gus")
    idle(1200)
    press(shown("Gus")!!, "Decline")
    assertEquals("local", ended("note-2")["reason"])
    call("setHeld", "note-1", true)
    idle(1200)
    assertEquals("1 call on hold", shown("Fay")!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    telecom("Fay").refuseDisconnect = true
    press(shown("Fay")!!, ongoing.actions.first().title.toString())
    val ending = shown("Ending call\u2026")!!
    telecom("Fay").refuseDisconnect = false
    press(ending, "End")
    assertEquals(null, shown("Ending call\u2026"))
    assertTrue(ShadowTelecomCalls.calls.none { it.attributes.displayName == "Fay" })
  }

  @Test
  fun telecomCommandsActOnTheCallAndReportTheirOutcomes() {
    val outcomes = mutableListOf<SystemCommandOutcome>()
    CoroutineScope(Dispatchers.Main).launch { ConversationControls.systemOutcomes.collect { outcomes += it } }
    incoming("sys-1")
    telecom("sys-1").systemAnswer()
    until { outcomes.isNotEmpty() }
    assertEquals("connecting", status("sys-1"))
    val performed = ConversationCommandOutcome.Performed("sys-1", ConversationCommandStatus.CONNECTING)
    assertEquals(SystemCommandOutcome("sys-1", SystemCommandAction.ANSWER, SystemCommandSource.TELECOM, performed), outcomes.single())
    telecom("sys-1").systemHold()
    until { status("sys-1") == "held" }
    telecom("sys-1").systemUnhold()
    telecom("sys-1").systemMute(true)
    telecom("sys-1").systemEndpoint("Speaker")
    until { outcomes.size == 4 }
    assertEquals(listOf("connecting", true), state("sys-1")!!.let { listOf(it["status"], it["isMuted"]) })
    assertEquals("builtInSpeaker", (last("audioRoutesChanged")["current"] as Map<*, *>)["type"])
    assertEquals(listOf("answer", "hold", "hold", "mute"), outcomes.map { it.action.value })
    telecom("sys-1").systemDisconnect(DisconnectCause(DisconnectCause.REMOTE))
    until { published("sys-1")["status"] == "ended" }
    assertEquals("remoteEnded", ended("sys-1")["reason"])
  }

  @Test
  fun doNotDisturbEndsRingingCallsItNowFilters() {
    incoming("dnd-1")
    // The user turns on Do Not Disturb (total silence); the system tells registered receivers.
    val manager = app.getSystemService(NotificationManager::class.java)
    shadowOf(manager).setNotificationPolicyAccessGranted(true)
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
    app.sendBroadcast(Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED).setPackage(app.packageName))
    until { published("dnd-1")["status"] == "ended" }
    assertEquals(mapOf("kind" to "filtered", "cause" to "doNotDisturb"), ended("dnd-1")["failure"])
    val outcome = conversationEvents("incomingConversationOutcome").last()["outcome"]
    assertEquals(mapOf("status" to "filtered", "reason" to "doNotDisturb", "nativeReason" to "android.interruptionFilter.3"), outcome)
    assertEquals(outcome, incoming("dnd-1"))
  }

  private fun push(type: String, payload: Map<String, Any?>) = CallPushIntake.handle(app, RemoteMessage(Bundle().apply {
    putString("messageType", type)
    putString(type, JSONObject(payload).toString())
  }))

  @Test
  fun pushesReachTheEngineThroughTheIntake() {
    val caller = mapOf("handleType" to "phone", "value" to "+15557770000", "displayName" to "Hal")
    assertEquals(false, push("chat", emptyMap()))
    assertTrue(push("incomingCall", mapOf("serverCallId" to "push-1", "eventId" to "pe-1", "caller" to caller)))
    until { status("push-1") == "ringing" }
    CallPushIntake.configure(admission = { CallPushDecision.Refuse("blocked") })
    push("incoming_call", mapOf("serverCallId" to "push-2", "eventId" to "pe-2", "caller" to caller))
    idle(100)
    assertEquals(null, status("push-2"))
    CallPushIntake.configure()
    push("callEnded", mapOf("serverCallId" to "push-1", "eventId" to "pe-3", "reason" to "declinedElsewhere"))
    until { published("push-1")["status"] == "ended" }
    assertEquals("declinedElsewhere", ended("push-1")["reason"])
  }

  private fun <T> await(body: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { body() } }
    until { result != null }
    return result!!.getOrThrow()
  }

  @Test
  fun theAppLayersKotlinCalls() {
    val outcomes = mutableListOf<Any>()
    val observer = NativeIncomingObserver { outcomes += it.result }.also { NativeIncomingOutcomes.observers += it }
    NativeIncomingFilters.evaluate = { if (it["serverCallId"] == "app-blocked") NativeIncomingFilter(NativeIncomingFilterReason.BLOCK_LIST) else null }
    assertEquals(mapOf("status" to "filtered", "reason" to "blockList"), incoming("app-blocked"))
    NativeIncomingFilters.evaluate = null
    NativeIncomingOutcomes.observers -= observer
    assertEquals(NativeIncomingResult.Filtered(NativeIncomingFilter(NativeIncomingFilterReason.BLOCK_LIST)), outcomes.single())
    incoming("app-1")
    fun performed(status: String, reason: ConversationEndReason? = null) =
      ConversationCommandOutcome.Performed("app-1", ConversationCommandStatus.valueOf(status), reason)
    val controls = ConversationControls
    assertEquals(performed("CONNECTING"), await { controls.answerWithOutcome(app, "app-1") })
    assertEquals(performed("HELD"), await { controls.setHeldWithOutcome(app, "app-1", true) })
    assertEquals(performed("HELD"), await { controls.setMutedWithOutcome(app, "app-1", true) })
    assertEquals(ConversationCommandCode.UNSUPPORTED, (await { controls.playTonesWithOutcome(app, "app-1", "1") } as ConversationCommandOutcome.Failed).code)
    ConversationPresentation.configure { conversation, _ -> CallNotificationContent(title = "VIP ${conversation["id"]}") }
    ConversationPresentation.refresh(app)
    idle(1200)
    ConversationPresentation.configure(null)
    assertTrue(shown("VIP app-1") != null)
    telecom("app-1").refuseDisconnect = true
    assertEquals(performed("ENDED", ConversationEndReason.LOCAL), await { controls.endWithOutcome(app, "app-1") })
    val removed = mutableListOf<PlatformCallRemoved>()
    CoroutineScope(Dispatchers.Main).launch { ConversationPlatformCalls.removed.collect { removed += it } }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    telecom("app-1").refuseDisconnect = false
    assertEquals(PlatformCallReconcileOutcome.REMOVED, await { ConversationPlatformCalls.reconcile(app, "app-1") })
    assertEquals("app-1", removed.single().conversationId)
    assertEquals(PlatformCallReconcileOutcome.NO_SUCH_CALL, await { ConversationPlatformCalls.reconcile(app, "nobody") })
    incoming("app-2")
    ConversationEnds.report(app, "app-2", "remoteEnded")
    until { published("app-2")["status"] == "ended" }
    assertEquals("remoteEnded", ended("app-2")["reason"])
  }
}
