/*
 * Drives incoming, outgoing and in-call voice through the PhoneNative module against a local
 * call-control server and shadowed telecom calls, with one test class per scenario. The harness
 * turns server calls into push steps, waits with until() for the voice state to change, and finds
 * the notifications and activities the app posts so it can press their buttons. Placing a call
 * needs the handler round trip in place(): the engine raises a handler action, the test settles
 * it, and only then does the placement resolve with an id. Media for a placed call goes in as
 * plain maps made by json(). Each test checks both the app's voice state and what the server
 * recorded, such as the device's actions and end flags.
 */
package app.phone.nativebridge

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import com.rentetro.phone.host.CallControlServer
import com.rentetro.phone.host.ShadowTelecomCalls
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 9: calls through the PhoneNative module, with the call-control server and the media stand-ins. */
abstract class PhoneCallsHarness : PhoneNativeHarness() {
  /** The host gives the app its microphone, notifications and, for calls, the call audio mode. */
  fun device() = run(
    """{"grant": "android.permission.RECORD_AUDIO"}""", """{"grant": "android.permission.POST_NOTIFICATIONS"}""",
    """{"audioMode": "inCommunication"}""",
  )

  /**
   * Fetches the voice state fresh on every use; a result that is not an object throws
   * ClassCastException.
   */
  fun state(): JSONObject = call("getVoiceState") as JSONObject

  fun status() = state().getString("status")

  /**
   * The call the server added most recently; this throws if the server holds no call.
   */
  fun serverCall(server: CallControlServer) = server.state().getAsJsonArray("calls").last().asJsonObject

  /** Whether the device sent [action] for the last call; a decline races the end report it is sent beside. */
  fun sent(server: CallControlServer, action: String) = serverCall(server)["actions"].asJsonArray.any { it.asString == action }

  /** A call to this device, pushed and ringing; returns its call id. */
  fun ring(server: CallControlServer, name: String, number: String = "+15551234567"): String =
    push(server, name, number).also { until { status() == "incoming" } }

  /**
   * Adds a call for account acct-1 and device dev-1 and delivers the push payload the server
   * builds for it; it returns the server's call id without waiting for the app to ring.
   */
  fun push(server: CallControlServer, name: String, number: String): String = server.addCall("acct-1", "dev-1", name, number).also {
    // The payload map is wrapped as JSON so that it fits the push step.
    run(JSONObject().put("push", JSONObject(server.push(it) as Map<*, *>)).toString())
  }

  /**
   * The latest active notification whose title equals the given text; this throws
   * NoSuchElementException if none matches.
   */
  fun notification(title: String): Notification = app.getSystemService(NotificationManager::class.java).activeNotifications
    .map { it.notification }.last { it.extras.getCharSequence("android.title")?.toString() == title }

  /** Starts the activity a notification's intent names, as the system does, and lets it draw. */
  fun <T : Activity> open(type: Class<T>, intent: android.app.PendingIntent): T =
    Robolectric.buildActivity(type, shadowOf(intent).savedIntent).setup().get().also { script.idle(100) }

  /** Saves what [activity] shows, for a reader to look at. */
  fun png(activity: Activity, file: String) = activity.window.decorView.let { view ->
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The view must already be laid out, because a zero width or height makes createBitmap throw.
    view.draw(Canvas(bitmap))
    // PNG is lossless, so the quality of 100 has no effect.
    File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  /** Places a call as JS does: the app's handler (attached with [epoch]) accepts the placement the engine asks about. */
  fun place(number: String, function: String = "startVoicePlacement", captures: Any? = mapOf("displayHandle" to number, "displayName" to "Grace"), epoch: Int = 1): String {
    // Set only from the value, so a rejected placement leaves it null and the wait below times out
    // after 10 s.
    var placed: Any? = null
    // Counts the handler actions already seen so that the wait below catches only the one this
    // placement raises.
    val asked = events("handlerAction").size
    script.expo.call("PhoneNative", function, listOf(captures)) { v, _ -> placed = v }
    until { events("handlerAction").size > asked }
    val action = events("handlerAction").last()
    // Accepts the action under the given handler epoch, which defaults to 1, the epoch the
    // outgoing test attaches with.
    run("""{"call": "VoIPConversations.settleAction", "args": ["${action.getString("id")}", $epoch, true, null]}""")
    until { placed != null }
    // The resolved value is the id of the placed system call.
    return placed as String
  }

  /**
   * Converts org.json trees into Kotlin maps and lists, recursively, with JSONObject.NULL becoming
   * null; for example {"a": [1, null]} becomes mapOf("a" to listOf(1, null)).
   */
  fun json(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { json(value.get(it)) }
    is JSONArray -> List(value.length()) { json(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * startedAt is the current time in milliseconds as a Double; replies are reported by index, so
   * the first reply is reply:0.
   */
  fun surface(callId: String, stage: String, actions: List<String>) = mapOf(
    "callId" to callId, "requestId" to "req-1", "callerName" to "Bo Diaz", "callerInitials" to "BD", "handledBy" to "assistant",
    "stage" to stage, "startedAt" to System.currentTimeMillis().toDouble(), "actions" to actions,
    "replies" to listOf("Take a message", "Call back later"), "summary" to "Asks about the invoice",
  )
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsIncomingTest : PhoneCallsHarness() {
  @Test
  fun pushedCallRingsWithItsNotification() {
    // Only the server is needed here; the endpoint is dropped.
    val (server, _) = enrolled()
    device()
    run("""{"observe": "PhoneNative.onVoiceState"}""")
    // The card gives a name to the number, so a push with an empty name is titled from the card.
    call("setCallerCards", listOf(mapOf("number" to "+15551234567", "name" to "Ada Lovelace", "favourite" to true)))
    ring(server, "")
    assertEquals("incoming", events("onVoiceState").last().getString("status"))
    val ringing = notification("Ada Lovelace")
    // The ringing notification uses the phone-ringing channel and offers three buttons in this
    // order.
    assertEquals("phone-ringing", ringing.channelId)
    assertEquals(listOf("Decline", "Assistant", "Answer"), ringing.actions.map { it.title.toString() })
    // A second call while this one rings is refused: the system hears of no other call.
    push(server, "Bo Diaz", "+15550000000")
    // Half a second gives the second push time to reach telecom if it were going to.
    run("""{"wait": 500}""")
    // Only one telecom call exists, and it shows the number as its display name.
    assertEquals(listOf("+15551234567"), ShadowTelecomCalls.calls.map { it.attributes.displayName.toString() })
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class PhoneCallsRingingScreenTest : PhoneCallsHarness() {
  @Test
  fun ringingScreenAndNotificationButtons() {
    val (server, _) = enrolled()
    device()
    ring(server, "Ada Lovelace")
    // The phone is locked while it rings: the system opens the ringing screen then.
    script.lock()
    // Opens the activity named by the full-screen intent, as the system does while the device is
    // locked.
    val screen = open(PhoneIncomingCallActivity::class.java, notification("Ada Lovelace").fullScreenIntent)
    png(screen, "target/ringing-screen.png")
    run("""{"click": "Send to assistant"}""")
    // Sending to the assistant declines the call at the server and closes the screen.
    until { sent(server, "decline") }
    assertTrue(screen.isFinishing)
    // The assistant asks the owner to join: the screen offers the replies and Join.
    val asked = ring(server, "Bo Diaz")
    run("""{"observe": "PhoneNative.onCallSurfaceAction"}""")
    // The surface names the ringing call at stage needsYou, so the screen offers the replies and
    // Join.
    call("setCallSurface", surface(asked, "needsYou", listOf("notNow", "listen", "join")))
    png(open(PhoneIncomingCallActivity::class.java, notification("Bo Diaz").fullScreenIntent), "target/ringing-screen-needs-you.png")
    run("""{"click": "Take a message"}""")
    // The first reply is reported as reply:0, and the app is opened at the call's deep link.
    assertEquals("reply:0", events("onCallSurfaceAction").single().getString("action"))
    assertEquals("phone-app://call/$asked", shadowOf(app).nextStartedActivity.dataString)
    // Listen answers the call, tells the app the owner listens and opens it.
    run("""{"click": "Listen"}""")
    // Listen both answers the call at the server and is the second surface action reported.
    until { serverCall(server)["status"].asString == "in-progress" && events("onCallSurfaceAction").size == 2 }
    assertEquals("listen", events("onCallSurfaceAction").last().getString("action"))
    // The app is opened through its launcher intent.
    assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, shadowOf(app).nextStartedActivity.component)
    call("endVoice")
    until { status() == "ended" }
    // Not now declines the call, tells the app so, and the server hears how the call ended.
    val notNow = ring(server, "Dee Ray")
    call("setCallSurface", surface(notNow, "needsYou", listOf("notNow", "listen", "join")))
    val declined = open(PhoneIncomingCallActivity::class.java, notification("Dee Ray").fullScreenIntent)
    run("""{"click": "Not now"}""")
    // Waits both for the decline and for the server's confirmation that the call ended.
    until { sent(server, "decline") && serverCall(server)["endConfirmed"].asBoolean }
    assertEquals("notNow", events("onCallSurfaceAction").last().getString("action"))
    assertTrue(declined.isFinishing)
    // Clears the surface so the next ring shows a plain call.
    call("setCallSurface", null)
    // The notification's own button does the same through its trampoline.
    ring(server, "Cy Young")
    // The Assistant button's intent passes through PhoneCallActionActivity, which sends the same
    // decline.
    open(PhoneCallActionActivity::class.java, notification("Cy Young").actions.single { it.title == "Assistant" }.actionIntent)
    until { sent(server, "decline") }
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsAnswerTest : PhoneCallsHarness() {
  @Test
  fun answerAndEndTellTheServer() {
    val (server, _) = enrolled()
    // Unlike device(), this leaves RECORD_AUDIO ungranted, so answering has to ask for it.
    run("""{"grant": "android.permission.POST_NOTIFICATIONS"}""", """{"audioMode": "inCommunication"}""")
    ring(server, "Ada Lovelace")
    var denied: Any? = null
    // Keeps only the error code of the answer's promise.
    script.expo.call("PhoneNative", "answerVoice", emptyList()) { _, error -> denied = error?.code }
    // The 50 ms wait lets the permission request start before it is denied.
    run("""{"wait": 50}""", """{"deny": "android.permission.RECORD_AUDIO"}""")
    assertEquals("MICROPHONE_DENIED", denied)
    // The denial also ends the ringing call.
    until { status() == "ended" }
    run("""{"grant": "android.permission.RECORD_AUDIO"}""")
    val callId = ring(server, "Bo Diaz")
    // An id that is not the ringing call's is refused.
    assertEquals("error:VOICE_NOT_READY", call("answerVoiceForCall", "another-call"))
    assertEquals(null, call("answerVoiceForCall", callId))
    until { status() == "connected" }
    // Apart from status reports, answering sends only claim to the server.
    assertEquals(listOf("claim"), serverCall(server)["actions"].asJsonArray.map { it.asString }.filter { it != "invitation-status" && it != "call-status" })
    assertEquals(null, call("endVoiceForCall", callId))
    // Ending waits for the server to mark that the device left.
    until { status() == "ended" && serverCall(server)["deviceLeft"].asBoolean }
    // Retrying the system end of a call that has already ended returns null.
    assertEquals(null, call("retrySystemCallEnd", state().getString("systemCallId")))
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsOutgoingTest : PhoneCallsHarness() {
  @Test
  fun placedCallGetsItsMediaOnceTheServerAnswers() {
    val (server, _) = enrolled()
    device()
    // Attaches the handler with epoch 1, the default that place() settles with.
    run("""{"call": "VoIPConversations.setHandlerAttached", "args": [true, 1]}""", """{"observe": "PhoneNative.onVoiceState"}""")
    val id = place("+15557654321")
    // The server's outgoing call is added only after the placement.
    val callId = server.addCall("acct-1", "dev-1", "Grace", "+15557654321", direction = "outgoing")
    // The "pending" marker tells an unsettled promise apart from one that resolved to null.
    var provided: Any? = "pending"
    script.expo.call("PhoneNative", "provideVoiceMedia", listOf(id, json(JSONObject(server.connection(callId).toString())))) { v, e -> provided = e?.message ?: v }
    run("""{"wait": 300}""")
    // While the server call is not yet answered, providing media stays unsettled.
    assertEquals("pending", provided)
    server.setStatus(callId, "in-progress")
    until { provided != "pending" }
    // It resolves with null once the server reports in-progress.
    assertEquals(null, provided)
    assertEquals("connected outgoing Grace", state().let { "${it["status"]} ${it["direction"]} ${it["peerName"]}" })
    // An end reason of "later" is refused, while "failed" is accepted.
    assertTrue(call("endVoicePlacement", id, "later").toString().startsWith("error:"))
    assertEquals(null, call("endVoicePlacement", id, "failed"))
    until { status() == "ended" }
    // connectVoice starts a call the server placed already; given that call's id, it waits for the media.
    val direct = server.addCall("acct-1", "dev-1", "Grace", "+15557654321", direction = "outgoing")
    val connection = json(JSONObject(server.connection(direct).toString())) as Map<*, *>
    // connectVoice goes through place() with the server's connection as its captures.
    val started = place("+15557654321", "connectVoice", connection)
    server.setStatus(direct, "in-progress")
    provided = "pending"
    // Adding systemCallId makes the second connectVoice join the placed call and resolve with a
    // map.
    script.expo.call("PhoneNative", "connectVoice", listOf(connection + ("systemCallId" to started))) { v, e -> provided = e?.message ?: v }
    until { provided != "pending" }
    // The sid equals the server's call id.
    assertEquals("connected $direct", (provided as Map<*, *>).let { "${it["status"]} ${it["sid"]}" })
    call("endVoice")
    until { status() == "ended" }
    // A call the far end fails: the placement fails with the server's reason.
    val failing = place("+15550001111")
    val failedId = server.addCall("acct-1", "dev-1", "Grace", "+15550001111", direction = "outgoing")
    // The server fails the call, with a reason, before any media is provided.
    server.setStatus(failedId, "failed", "The number is out of service.")
    provided = "pending"
    script.expo.call("PhoneNative", "provideVoiceMedia", listOf(failing, json(JSONObject(server.connection(failedId).toString())))) { v, e -> provided = e?.message ?: v }
    until { provided != "pending" }
    // The server's reason becomes the rejection message, and the voice state goes to failed.
    assertEquals("The number is out of service.", provided)
    assertEquals("failed", status())
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsInCallTest : PhoneCallsHarness() {
  @Test
  fun inCallControls() {
    val (server, _) = enrolled()
    device()
    // With no call there is no keypad.
    assertEquals("error:KEYPAD_UNAVAILABLE", call("sendDigit", "5"))
    // Rings with an empty name and a set number, then answers by call id.
    assertEquals(null, call("answerVoiceForCall", ring(server, "", "+15552223333")))
    until { status() == "connected" }
    assertEquals(null, call("sendDigit", "5"))
    // "x" is not a keypad digit and is refused with the same code as having no call.
    assertEquals("error:KEYPAD_UNAVAILABLE", call("sendDigit", "x"))
    assertEquals(null, call("muteVoice", true))
    assertEquals(true, state().getBoolean("muted"))
    assertEquals(null, call("speakerVoice", true))
    assertEquals("speaker", state().getJSONObject("audioEndpoint").getString("type"))
    // Picks the one earpiece entry from the listed endpoints.
    val earpiece = state().getJSONArray("audioEndpoints").let { e -> (0 until e.length()).map(e::getJSONObject) }.single { it["type"] == "earpiece" }
    assertEquals(null, call("selectVoiceAudioEndpoint", earpiece.getString("id")))
    // Choosing the earpiece turns the speaker off.
    assertEquals(false, state().getBoolean("speaker"))
    // Preparing the tones, playing digit 1 and stopping each return null, while a tone name that
    // is not a digit is invalid.
    assertEquals(listOf(null, null, null), listOf(call("prepareDialTones", true), call("playDialTone", "1"), call("stopDialTone")))
    assertEquals("error:INVALID_ARGUMENT", call("playDialTone", "trumpet"))
    // device() has already granted notifications, and the request returns true.
    assertEquals(true, call("requestCallNotificationPermission"))
    assertEquals("connected incoming call1 true", state().let { "${it["status"]} ${it["direction"]} ${it["sid"]} ${it["audioReady"]}" })
    // The caller's card, cached now, names the ongoing call's notification.
    call("setCallerCards", listOf(mapOf("number" to "+15552223333", "name" to "Dana Scully")))
    run("""{"wait": 200}""")
    // A card set after answering still titles the ongoing call's notification, which uses the
    // phone-calls channel.
    assertEquals("phone-calls", notification("Dana Scully").channelId)
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsServerEndTest : PhoneCallsHarness() {
  @Test
  fun serverEndEndsTheNativeCall() {
    val (server, _) = enrolled()
    device()
    val callId = ring(server, "Ada Lovelace")
    call("answerVoice")
    until { status() == "connected" }
    // A server-side completion ends the native call and leaves no telecom call behind.
    server.setStatus(callId, "completed")
    until { status() == "ended" }
    assertEquals(emptyList<Any>(), ShadowTelecomCalls.calls.toList())
    assertEquals(false, state().getBoolean("hasSystemCall"))
    // A ringing call the server finishes elsewhere is dismissed here; nothing blocks the next one.
    val elsewhere = ring(server, "Bo Diaz")
    // A call the server cancels while it is still ringing ends here too.
    server.setStatus(elsewhere, "canceled")
    until { status() == "ended" }
    ring(server, "Cy Young")
    // Android doesn't remove the declined call: it blocks new calls until its late removal.
    run("""{"telecom": "Cy Young", "do": "refuseDisconnect"}""")
    call("endVoice")
    // After 61 s of app time a teardown error is reported while the system call is still held.
    run("""{"wait": 61000}""")
    until { !state().isNull("teardownError") }
    // A retry while telecom still refuses the disconnect is turned down.
    assertEquals("error:VOICE_NOT_READY", call("retrySystemCallEnd", state().getString("systemCallId")))
    run("""{"telecom": "Cy Young", "do": "allowDisconnect"}""")
    // Once the disconnect is allowed, the late removal clears both the error and the system call.
    until { state().isNull("teardownError") && !state().getBoolean("hasSystemCall") }
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsSurfaceTest : PhoneCallsHarness() {
  @Test
  fun callSurfaceButtonsReachTheInbox() {
    run("""{"grant": "android.permission.POST_NOTIFICATIONS"}""", """{"observe": "PhoneNative.onCallSurfaceAction"}""")
    // A surface that gives only a callId is rejected.
    assertEquals("error:INVALID_ARGUMENT", call("setCallSurface", mapOf("callId" to "remote-1")))
    call("setCallSurface", surface("remote-1", "needsYou", listOf("notNow", "listen", "join")))
    // The notification's title is the caller name followed by " needs you".
    val posted = notification("Bo Diaz needs you")
    assertEquals("phone-needs-you" to listOf("Not now", "Listen", "Join"), posted.channelId to posted.actions.map { it.title.toString() })
    open(PhoneCallSurfaceActionActivity::class.java, posted.actions[1].actionIntent)
    // Listen, run through its activity, opens the app with the surface action and request id as
    // query parameters.
    assertEquals("phone-app://call/remote-1?surfaceAction=listen&request=req-1", shadowOf(app).nextStartedActivity.dataString)
    // Not now is sent straight from its intent, without an activity.
    posted.actions[0].actionIntent.send()
    run("""{"wait": 50}""")
    assertEquals(listOf("listen", "notNow"), events("onCallSurfaceAction").map { it.getString("action") })
    val pending = call("getPendingCallSurfaceActions") as JSONArray
    // Both actions stay pending until they are acknowledged.
    assertEquals(2, pending.length())
    call("acknowledgeCallSurfaceAction", pending.getJSONObject(0).getString("id"))
    // Acknowledging the first removes only that one.
    assertEquals(listOf("notNow"), (call("getPendingCallSurfaceActions") as JSONArray).let { p -> List(p.length()) { p.getJSONObject(it).getString("action") } })
    call("setCallSurface", null)
    assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.none { it.id == 42 })
    // A heads-up preview posts on the phone-surface-preview channel, while an unknown kind returns
    // false.
    assertEquals(true, call("showCallSurfacePreview", "headsUp", "plain"))
    assertEquals("phone-surface-preview", notification("Daniel Park").channelId)
    assertEquals(false, call("showCallSurfacePreview", "nothing", null))
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneCallsTelemetryTest : PhoneCallsHarness() {
  @Test
  fun telemetryQueuedUntilObserved() {
    val (server, _) = enrolled()
    device()
    ring(server, "Ada Lovelace")
    call("answerVoice")
    until { status() == "connected" }
    // Nothing is emitted while no one observes the event.
    assertTrue(events("onConversationTelemetry").isEmpty())
    run("""{"observe": "PhoneNative.onConversationTelemetry"}""")
    // Observing drains the events queued during the call.
    val drained = events("onConversationTelemetry").map { it.getString("state") }
    assertTrue(drained.toString(), drained.containsAll(listOf("nativeControlTiming", "answerRequested", "handlerResponded")))
  }
}
