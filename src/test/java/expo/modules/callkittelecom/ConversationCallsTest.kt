/*
 * Robolectric scenario tests of the VoIPConversations module, driven through a harness that sends
 * JSON commands to the running app and reads back the JSON lines it logs. ConversationHarness
 * wraps those lines into helpers for synchronous and deferred VoIP calls, the current and
 * last-published conversation lists, emitted events, Telecom shadow calls and notification
 * presses. Incoming calls come from enrolling with the call-control server and pushing a call; the
 * conversation id is the ringing call id with ":1" appended. Each test class covers one area:
 * outgoing starts through the handler, joining, controls, audio routes, permissions, the handler
 * protocol, notifications, Telecom commands, push intake and the Kotlin-facing API.
 */
package expo.modules.callkittelecom

import app.phone.nativebridge.PhoneCallsHarness
import com.rentetro.phone.host.CallControlServer
import com.rentetro.phone.host.ShadowTelecomCalls
import expo.modules.callkittelecom.conversations.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives VoIPConversations through the app's full start, as the launcher does: calls whose jobs act
 * on them come by push from the call-control server, so the phone layer holds a leg for each.
 */
abstract class ConversationHarness : PhoneCallsHarness() {
  /** The result of a VoIPConversations function as plain values, or "error:" and its code. */
  fun voip(function: String, vararg args: Any?): Any? =
    run(JSONObject().put("call", "VoIPConversations.$function").put("args", JSONArray(args.toList())).toString(), expects = true)
      .last { it.optString("call") == "VoIPConversations.$function" }
      .let { line -> line.optJSONObject("error")?.let { "error:" + it.getString("code") } ?: json(line.opt("result")) }

  /** Calls [function] without waiting; [answer] gives its result (or error code) once it came. */
  fun later(function: String, vararg args: Any?): () -> Any? {
    // This remembers how many lines existed before the call, so the answer only looks at lines
    // logged after it and never at an earlier result of the same function.
    val from = lines.size
    // With the async flag the call returns before the function settles, which lets the test act in
    // between, for example by settling a handler action.
    run(JSONObject().put("call", "VoIPConversations.$function").put("args", JSONArray(args.toList())).put("async", true).toString(), expects = true)
    return {
      var line: JSONObject? = null
      // Polls until a line for this function carries a result or an error; lines that only echo
      // the call are skipped.
      until { line = lines.drop(from).lastOrNull { it.optString("call") == "VoIPConversations.$function" && (it.has("result") || it.has("error")) }; line != null }
      // Errors become "error:" plus the code, the same form voip uses, so assertions read alike
      // either way.
      line!!.optJSONObject("error")?.let { "error:" + it.getString("code") } ?: json(line!!.opt("result"))
    }
  }

  /**
   * Gives null when the id is not among the current conversations, which is how tests detect
   * removal after an end.
   */
  fun conversation(id: String) = ((voip("getConversations") as Map<*, *>)["conversations"] as List<*>)
    .map { it as Map<*, *> }.singleOrNull { it["id"] == id }

  /** The last published state of [id], ended ones included. */
  fun published(id: String) = events("conversationsChanged").flatMap { json(it.getJSONArray("conversations")) as List<*> }
    .map { it as Map<*, *> }.last { it["id"] == id }

  /**
   * This throws if the last published state has no ended block, so call it only after the
   * conversation was seen ended.
   */
  fun ended(id: String) = published(id)["ended"] as Map<*, *>

  /**
   * Events carry a type and a payload; this keeps only the payloads of one type, in emission
   * order.
   */
  fun conversationEvents(type: String) = events("conversationEvent").map { json(it) as Map<*, *> }
    .filter { it["type"] == type }.map { it["payload"] as Map<*, *> }

  /**
   * single fails the test if no Telecom call, or more than one, carries the display name.
   */
  fun telecom(name: String) = ShadowTelecomCalls.calls.single { it.attributes.displayName == name }

  /** A call pushed to this device and ringing; returns its conversation id. */
  fun pushed(server: CallControlServer, name: String) = "${ring(server, name)}:1"

  /** A pushed call, joined and connected; returns its conversation id. */
  fun answered(server: CallControlServer, name: String) = pushed(server, name).also {
    // The wait covers the gap between the join returning and the conversation reporting connected.
    voip("joinConversation", it)
    until { conversation(it)?.get("status") == "connected" }
  }

  /**
   * The last line with a press key is the harness's report of the press, for example which
   * activities it launched.
   */
  fun press(title: String, button: String) = run("""{"press": "$title", "button": "$button"}""").last { it.has("press") }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsStartTest : ConversationHarness() {
  @Test
  fun startPlacesAnOutgoingCallThroughTheHandlerAndReportsMoveItOn() {
    // With no handler attached, a start is refused outright.
    assertEquals("error:refused", voip("startConversation", mapOf("id" to "out-none", "to" to mapOf("id" to "u0"))))
    // Attaches the handler with epoch 7; the actions it receives carry that epoch, and settlements
    // must match it.
    voip("setHandlerAttached", true, 7)
    // The start is deferred because it waits on the handler to settle the action it emits.
    val started = later("startConversation", mapOf("id" to "out-1", "to" to mapOf("id" to "u1", "displayName" to "Eve", "phoneNumber" to "+15550001")))
    val action = json(events("handlerAction").single()) as Map<*, *>
    assertEquals("start out-1 7", "${action["type"]} ${action["conversationId"]} ${action["epoch"]}")
    // While the action is unsettled, the conversation shows a pending start with the same action
    // id.
    assertEquals(mapOf("action" to "start", "actionId" to action["id"]), conversation("out-1")!!["pending"])
    // Settling with epoch 7 and success lets the deferred start return its conversation id.
    voip("settleAction", action["id"], 7, true, null)
    assertEquals("out-1", started())
    // Right after the start, both the conversation and the Telecom call are dialing.
    assertEquals("dialing dialing", "${conversation("out-1")!!["status"]} ${telecom("Eve").state}")
    assertEquals("phone-calls", notification("Eve").channelId)
    voip("reportConversation", "out-1", mapOf("type" to "connecting"))
    assertEquals("connecting", conversation("out-1")!!["status"])
    voip("reportConversation", "out-1", mapOf("type" to "connected"))
    assertEquals("connected active", "${conversation("out-1")!!["status"]} ${telecom("Eve").state}")
    val members = listOf(mapOf("id" to "u1", "displayName" to "Eve Ash"))
    // An updated report replaces the members and the video flag, and the video change is
    // attributed to the server.
    voip("reportConversation", "out-1", mapOf("type" to "updated", "members" to members, "video" to true))
    assertEquals(listOf(members, true), conversation("out-1")!!.let { listOf(it["members"], it["isVideo"]) })
    assertEquals("server", conversationEvents("videoChanged").single()["source"])
    // The phone layer holds no leg for a call started here: it refuses actions on it.
    assertEquals("error:refused", voip("setMuted", "out-1", true))
    voip("reportConversation", "out-1", mapOf("type" to "ended", "reason" to "remoteEnded"))
    assertEquals("remoteEnded", ended("out-1")["reason"])
    // A blank member id is rejected as invalid arguments.
    assertEquals("error:invalid_arguments", voip("startConversation", mapOf("id" to "out-2", "to" to mapOf("id" to " "))))
    // The app places its calls through PhoneNative, which gives each a leg first: actions pass.
    enrolled()
    // The call is placed through PhoneNative with the same epoch; a null result from setMuted
    // means success.
    val placed = place("+15557654321", epoch = 7)
    assertEquals(null, voip("setMuted", placed, true))
    // Nobody answers: the ring deadline ends it.
    run("""{"wait": 61000}""")
    assertEquals("unanswered", ended(placed)["reason"])
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsJoinTest : ConversationHarness() {
  @Test
  fun joinClaimsTheCallAndTelecomAnswersIt() {
    // Only the call-control server from enrolment is needed here.
    val (server, _) = enrolled()
    device()
    val id = pushed(server, "Ada Lovelace")
    // A successful join returns null, and Telecom moves the call to active before the conversation
    // reports connected.
    assertEquals(null, voip("joinConversation", id))
    assertEquals("active", telecom("Ada Lovelace").state)
    until { conversation(id)?.get("status") == "connected" }
    voip("endConversation", id)
    // After ending, the conversation leaves the current list, while published still keeps its last
    // state.
    until { conversation(id) == null }
    // The server says the invitation is gone: the claim is refused and the call ends failed.
    val gone = pushed(server, "Bo Diaz")
    // The next claim request is answered with HTTP 410 Gone.
    server.failNext("claim", 410)
    assertEquals("error:refused", voip("joinConversation", gone))
    until { published(gone)["status"] == "ended" }
    assertEquals("failed", ended(gone)["reason"])
    // No Telecom call is left after the failed join.
    assertTrue(ShadowTelecomCalls.calls.isEmpty())
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsControlsTest : ConversationHarness() {
  @Test
  fun controlsActOnALiveCallAndRefuseWhatTheyCannotDo() {
    val (server, _) = enrolled()
    device()
    val id = answered(server, "Ada Lovelace")
    assertEquals(null, voip("setMuted", id, true))
    assertEquals(true, conversation(id)!!["isMuted"])
    // The phone layer refuses holds.
    assertEquals("error:refused", voip("setHeld", id, true))
    // A refused hold leaves the status connected.
    assertEquals("connected", conversation(id)!!["status"])
    voip("setConversationVideo", id, true)
    assertEquals(mapOf("conversationId" to id, "isVideo" to true, "source" to "app"), conversationEvents("videoChanged").last())
    // "x" is not a DTMF character, so the whole string is rejected; digits and "#" pass.
    assertEquals("error:invalid_arguments", voip("playTones", id, "12x"))
    assertEquals(null, voip("playTones", id, "12#"))
    assertEquals(mapOf("kind" to "tones", "digits" to "12#"), conversationEvents("actionPerformed").last()["action"])
    // The media room is named from the conversation id's part before ":", and its dtmf list
    // records one entry per tone.
    val room = run("""{"mediaRoom": "room-${id.substringBefore(':')}"}""").last { it.has("mediaRoom") }
    assertEquals(listOf("1", "2", "#"), json(room.getJSONArray("dtmf")))
    // Merging is reported as unsupported, a code distinct from refused.
    assertEquals("error:unsupported", voip("mergeConversations", id, "other"))
    // An id with no conversation gets unknown_conversation.
    assertEquals("error:unknown_conversation", voip("setMuted", "nobody", true))
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsRoutesTest : ConversationHarness() {
  @Test
  fun audioRoutesComeFromTheCallsEndpoints() {
    val (server, _) = enrolled()
    device()
    answered(server, "Ada Lovelace")
    val routes = (voip("getAudioRoutes") as Map<*, *>)["routes"] as List<*>
    // Sorting makes the comparison independent of the order the endpoints arrive in.
    assertEquals(listOf("builtInReceiver", "builtInSpeaker"), routes.map { (it as Map<*, *>)["type"] }.sortedBy { it.toString() })
    val earpiece = routes.map { it as Map<*, *> }.single { it["type"] == "builtInReceiver" }
    assertEquals(null, voip("selectAudioRoute", earpiece["id"]))
    // Route changes arrive as events, and waiting on the last one avoids racing the selection.
    until { (json(events("audioRoutesChanged").last()) as Map<*, *>)["current"] == earpiece }
    // The Telecom shadow confirms that the endpoint actually switched.
    assertEquals("Earpiece", telecom("Ada Lovelace").endpoint.endpointName)
    assertEquals("error:invalid_arguments", voip("selectAudioRoute", "no-such-route"))
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsPermissionsTest : ConversationHarness() {
  @Test
  fun mediaPermissionsAskOnlyFromTheForeground() {
    val (server, _) = enrolled()
    val id = pushed(server, "Ada Lovelace")
    // This is the shape of a microphone permission that has not yet been asked for.
    val undetermined = mapOf("status" to "undetermined", "granted" to false, "canAskAgain" to true, "expires" to "never")
    assertEquals(undetermined, (voip("getMediaPermissions") as Map<*, *>)["microphone"])
    assertEquals(mapOf("required" to listOf("microphone"), "missing" to listOf("microphone")), voip("conversationMediaReadiness", id))
    // Pausing the activity takes the app out of the foreground, so the request fails with
    // not_foreground.
    controller.pause()
    assertEquals("error:not_foreground", voip("requestMediaPermissions", listOf("microphone")))
    controller.resume()
    val asked = later("requestMediaPermissions", listOf("microphone"))
    // The harness grants RECORD_AUDIO while the deferred request waits for an answer.
    run("""{"grant": "android.permission.RECORD_AUDIO"}""")
    assertEquals(true, ((asked() as Map<*, *>)["microphone"] as Map<*, *>)["granted"])
    // Once permission is granted, nothing is missing for the conversation.
    assertEquals(mapOf("required" to listOf("microphone"), "missing" to emptyList<String>()), voip("conversationMediaReadiness", id))
    assertEquals("error:unknown_conversation", voip("conversationMediaReadiness", "nobody"))
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsHandlerTest : ConversationHarness() {
  @Test
  fun pushTokenHandlerProtocolAndMediaAdapter() {
    // This is the revision before the token arrives; a new token must raise it by exactly one.
    val before = (voip("getPushToken") as Map<*, *>)["revision"] as Number
    run("""{"token": "token-1"}""")
    val updated = json(events("pushTokenUpdated").last()) as Map<*, *>
    assertEquals(mapOf("revision" to before.toLong() + 1, "token" to mapOf("type" to "fcm", "value" to "token-1")), updated)
    assertEquals(updated, voip("getPushToken"))
    // Reads a constant exported by the module, which names webrtc as its media adapter.
    assertEquals("webrtc", run("""{"get": "VoIPConversations.mediaAdapter"}""").last { it.has("get") }.get("value"))
    voip("setHandlerAttached", true, 1)
    val started = later("startConversation", mapOf("id" to "out-epoch", "to" to mapOf("id" to "u2")))
    val action = json(events("handlerAction").last()) as Map<*, *>
    // A settlement from another epoch is not this handler's: the action stays pending.
    voip("settleAction", action["id"], 0, true, null)
    // Re-attaching with a new epoch cancels the still-pending epoch-1 action with reason
    // handlerReplaced, and the deferred start ends refused.
    voip("setHandlerAttached", true, 2)
    assertEquals(mapOf("id" to action["id"], "epoch" to 1L, "conversationId" to "out-epoch", "reason" to "handlerReplaced"), json(events("actionCancelled").last()))
    assertEquals("error:refused", started())
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsNotificationsTest : ConversationHarness() {
  @Test
  fun callNotificationsAndTheirButtons() {
    val (server, _) = enrolled()
    device()
    val id = pushed(server, "Fay Orr")
    // The phone layer's presentation names the ringing card; the engine's intents work its buttons.
    val ringing = notification("Fay Orr")
    // A ringing call uses the ringing channel, with three buttons in this order.
    assertEquals("phone-ringing" to listOf("Decline", "Assistant", "Answer"), ringing.channelId to ringing.actions.map { it.title.toString() })
    // The full-screen intent opens the incoming call activity, while Answer opens MainActivity.
    assertEquals("PhoneIncomingCallActivity", press("Fay Orr", "fullScreen").getJSONArray("launched").getString(0))
    assertEquals("MainActivity", press("Fay Orr", "Answer").getJSONArray("launched").getString(0))
    until { conversation(id)?.get("status") == "connected" }
    // Once connected, the card moves to the calls channel with only Hang Up.
    assertEquals("phone-calls" to listOf("Hang Up"), notification("Fay Orr").let { it.channelId to it.actions.map { a -> a.title.toString() } })
    // Android doesn't remove the call: the card says so and offers to end it again.
    telecom("Fay Orr").refuseDisconnect = true
    press("Fay Orr", "Hang Up")
    // runCatching turns a failed lookup into a retry until the "Ending call…" card exists.
    until { runCatching { notification("Ending call\u2026") }.isSuccess }
    // The conversation has already ended locally even though Telecom keeps the call.
    assertEquals("local", ended(id)["reason"])
    telecom("Fay Orr").refuseDisconnect = false
    // With disconnect allowed again, End on that card removes the Telecom call.
    press("Ending call\u2026", "End")
    until { ShadowTelecomCalls.calls.isEmpty() }
    val declined = pushed(server, "Gus Lee")
    press("Gus Lee", "Decline")
    until { published(declined)["status"] == "ended" }
    assertEquals("local", ended(declined)["reason"])
    // No notification remains after both calls ended.
    assertTrue(app.getSystemService(android.app.NotificationManager::class.java).activeNotifications.isEmpty())
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsTelecomTest : ConversationHarness() {
  @Test
  fun telecomCommandsActOnTheCallAndDoNotDisturbRechecksRinging() {
    val outcomes = mutableListOf<SystemCommandOutcome>()
    // Collection starts before any call, so each outcome from Telecom is recorded in order.
    CoroutineScope(Dispatchers.Main).launch { ConversationControls.systemOutcomes.collect { outcomes += it } }
    val (server, _) = enrolled()
    device()
    val id = pushed(server, "Hal Ito")
    telecom("Hal Ito").systemAnswer()
    until { outcomes.isNotEmpty() }
    // Answering from Telecom is reported as connecting, not connected, at the moment it is
    // performed.
    val performed = ConversationCommandOutcome.Performed(id, ConversationCommandStatus.CONNECTING)
    assertEquals(SystemCommandOutcome(id, SystemCommandAction.ANSWER, SystemCommandSource.TELECOM, performed), outcomes.single())
    telecom("Hal Ito").systemHold()
    until { conversation(id)?.get("status") == "held" }
    telecom("Hal Ito").systemUnhold()
    telecom("Hal Ito").systemMute(true)
    telecom("Hal Ito").systemEndpoint("Earpiece")
    // The first four outcomes are answer, hold, unhold and mute; unhold shares the action value
    // hold.
    until { outcomes.size == 4 }
    assertEquals(listOf("answer", "hold", "hold", "mute"), outcomes.map { it.action.value })
    assertEquals(true, conversation(id)!!["isMuted"])
    // The endpoint change shows up as the current audio route.
    assertEquals("builtInReceiver", ((json(events("audioRoutesChanged").last()) as Map<*, *>)["current"] as Map<*, *>)["type"])
    // A REMOTE disconnect cause maps to the remoteEnded reason.
    telecom("Hal Ito").systemDisconnect(android.telecom.DisconnectCause(android.telecom.DisconnectCause.REMOTE))
    until { published(id)["status"] == "ended" }
    assertEquals("remoteEnded", ended(id)["reason"])
    // The user turns on Do Not Disturb (total silence): the ringing call ends filtered.
    val silenced = pushed(server, "Ivy Lee")
    // With the interruption filter set to none, the ringing call ends with a filtered failure
    // caused by doNotDisturb.
    run("""{"doNotDisturb": "none"}""")
    until { published(silenced)["status"] == "ended" }
    assertEquals(mapOf("kind" to "filtered", "cause" to "doNotDisturb"), ended(silenced)["failure"])
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsPushTest : ConversationHarness() {
  @Test
  fun pushesReachTheEngineThroughTheAppsIntake() {
    val (server, _) = enrolled()
    device()
    // push returns the server call id, and the conversation id appends ":1" to it.
    val callId = push(server, "Ann Lee", "+15550100")
    until { conversation("$callId:1")?.get("status") == "ringing" }
    // The payload carries the invitation's event id and the caller's display name.
    val payload = conversation("$callId:1")!!["payload"] as Map<*, *>
    assertEquals(listOf("inv1", "Ann Lee"), listOf(payload["eventId"], (payload["caller"] as Map<*, *>)["displayName"]))
    // The intake reports exactly one outcome, reported, for the first call.
    assertEquals(mapOf("status" to "reported", "id" to "$callId:1"), conversationEvents("incomingConversationOutcome").single()["outcome"])
    // Admission: a second call while one rings never reaches the engine.
    val second = push(server, "Bo Diaz", "+15550101")
    // There is no state to poll for a call that never arrives, so this is a fixed wait followed by
    // a check for absence.
    run("""{"wait": 500}""")
    assertNull(conversation("$second:1"))
    // A push in another format is not the app's call push.
    run("""{"push": {"messageType": "incomingCall", "incomingCall": "{\"serverCallId\":\"x-1\",\"eventId\":\"x-1\"}"}}""")
    assertNull(conversation("x-1"))
    // The caller hangs up: the server tells the app, which ends the call.
    server.setStatus(callId, "canceled")
    until { published("$callId:1")["status"] == "ended" }
    assertEquals("remoteEnded", ended("$callId:1")["reason"])
  }
}

@RunWith(RobolectricTestRunner::class)
class ConversationCallsAppLayerTest : ConversationHarness() {
  /**
   * Runs a suspend call on the main dispatcher and waits until it finishes, rethrowing its failure
   * in the test.
   */
  private fun <T> await(body: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { body() } }
    until { result != null }
    return result!!.getOrThrow()
  }

  @Test
  fun theAppLayersKotlinCalls() {
    val (server, _) = enrolled()
    device()
    val outcomes = mutableListOf<NativeIncomingResult>()
    // The observer and the filter are global hooks; the filter is cleared once the first outcome
    // arrives, so the next call rings.
    NativeIncomingOutcomes.observers += NativeIncomingObserver { outcomes += it.result }
    // While this is set, every incoming call is filtered as block-listed.
    NativeIncomingFilters.evaluate = { NativeIncomingFilter(NativeIncomingFilterReason.BLOCK_LIST) }
    push(server, "Spam Caller", "+15550999")
    until { outcomes.isNotEmpty() }
    NativeIncomingFilters.evaluate = null
    assertEquals(NativeIncomingResult.Filtered(NativeIncomingFilter(NativeIncomingFilterReason.BLOCK_LIST)), outcomes.single())
    // The app dropped the filtered call's leg: the next call rings.
    val id = pushed(server, "Ann Lee")
    fun performed(status: String, reason: ConversationEndReason? = null) =
      ConversationCommandOutcome.Performed(id, ConversationCommandStatus.valueOf(status), reason)
    // Each control returns a typed outcome instead of a VoIP error code; hold is refused with
    // unsupportedHold.
    assertEquals(performed("CONNECTING"), await { ConversationControls.answerWithOutcome(app, id) })
    until { conversation(id)?.get("status") == "connected" }
    assertEquals(ConversationCommandOutcome.Refused("unsupportedHold"), await { ConversationControls.setHeldWithOutcome(app, id, true) })
    assertEquals(performed("CONNECTED"), await { ConversationControls.setMutedWithOutcome(app, id, true) })
    assertEquals(performed("CONNECTED"), await { ConversationControls.playTonesWithOutcome(app, id, "1") })
    // Ending reports ENDED with reason LOCAL.
    assertEquals(performed("ENDED", ConversationEndReason.LOCAL), await { ConversationControls.endWithOutcome(app, id) })
    // Reconciling an id with no platform call reports NO_SUCH_CALL.
    assertEquals(PlatformCallReconcileOutcome.NO_SUCH_CALL, await { ConversationPlatformCalls.reconcile(app, "nobody") })
  }
}
