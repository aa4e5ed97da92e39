package expo.modules.callkittelecom.conversations

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.util.Base64
import app.phone.nativebridge.PhoneCallsHarness
import app.phone.nativebridge.PhoneV2Calls
import com.rentetro.phone.host.CallControlServer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Issue 7: the native media of calls pushed to the device, through the app's full start: the push's
 * media prewarms the room, the server's claim grant is the answer's media, and PhoneNative's and
 * VoIPConversations' commands reach the LiveKit session.
 */
abstract class NativeMediaHarness : PhoneCallsHarness() {
  val signals = CopyOnWriteArrayList<NativeMediaSignal>()

  @Before fun observeSignals() {
    NativeMediaSignals.observers += NativeMediaObserver { signals += it }
    run("""{"grant": "android.permission.RECORD_AUDIO"}""", """{"grant": "android.permission.POST_NOTIFICATIONS"}""")
  }

  private fun now() = System.currentTimeMillis() / 1_000

  /** The media a push carries for [call]'s room: this device's identity there and a token for [subject]. */
  fun media(call: String, subject: String = "device-dev-1-$call", url: String = "ws://127.0.0.1:7880", expiresAt: Long = now() + 600): Map<String, Any?> {
    val claims = JSONObject().put("sub", subject).put("exp", expiresAt).put("video", JSONObject().put("room", "room-$call").put("roomJoin", true))
    val token = listOf("""{"alg":"HS256"}""", claims.toString()).joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) } + ".c2ln"
    return mapOf("provider" to "livekit", "url" to url, "token" to token, "expiresAt" to expiresAt, "room" to "room-$call", "identity" to "device-dev-1-$call")
  }

  /** A call pushed once the last is gone (with the media [pushed] gives for its server call id, else the server's); returns its conversation id once it rings. */
  fun ringWith(server: CallControlServer, pushed: ((String) -> Map<String, Any?>)? = null): String {
    until { !PhoneV2Calls.hasActiveCall() }
    val call = server.addCall("acct-1", "dev-1", "Ada Lovelace", "+15551234567")
    val push = JSONObject(server.push(call) as Map<*, *>)
    pushed?.let { push.put("incomingCall", JSONObject().put("media", JSONObject(it(call))).toString()) }
    run(JSONObject().put("push", push).toString())
    until { conversationStatus("$call:1") == "ringing" }
    return "$call:1"
  }

  fun audioMode(mode: String) = run("""{"audioMode": "$mode"}""")

  fun voip(function: String, vararg args: Any?): Any? =
    run(JSONObject().put("call", "VoIPConversations.$function").put("args", JSONArray(args.toList())).toString(), expects = true).last { it.has("call") }
      .let { it.optJSONObject("error")?.getString("message") ?: it.opt("result").takeIf { r -> r != JSONObject.NULL } }

  fun room(id: String) = Room.connectedRooms.firstOrNull { it.name == "room-" + id.substringBefore(':') }

  fun microphone(room: Room?) = room?.localParticipant?.trackPublications?.values?.singleOrNull() as LocalTrackPublication?

  fun stages(id: String) = signals.filter { it.serverCallId == id }.map { it.stage }

  /** The call as last published, ended calls included. */
  fun conversation(id: String): Map<*, *>? = events("conversationsChanged").reversed().asSequence()
    .flatMap { (json(it.getJSONArray("conversations")) as List<*>).asSequence() }.firstOrNull { (it as Map<*, *>)["id"] == id } as Map<*, *>?

  fun conversationStatus(id: String) = conversation(id)?.get("status")

  fun ended(id: String) = conversation(id)!!["ended"] as Map<*, *>

  /** The payloads of one call's conversation events of [type]. */
  fun conversationEvents(type: String, id: String) = events("conversationEvent").filter { it.getString("type") == type }
    .map { json(it.getJSONObject("payload")) as Map<*, *> }.filter { it["conversationId"] == id }

  /** Rings with its media, is answered from the app, and the system puts audio in communication mode. */
  fun connected(server: CallControlServer): String {
    val id = ringWith(server)
    until { NativeMediaStage.PREJOINED in stages(id) }
    assertEquals(null, call("answerVoice"))
    audioMode("inCommunication")
    until { conversationStatus(id) == "connected" && microphone(room(id))?.muted == false }
    return id
  }
}

@RunWith(RobolectricTestRunner::class)
class NativeMediaPrewarmTest : NativeMediaHarness() {
  @Test fun prewarmJoinsTheRoomWhileRingingAndReportsFailedStages() {
    val (server, _) = enrolled()
    val id = ringWith(server)
    until { NativeMediaStage.PREJOINED in stages(id) }
    val room = room(id)!!
    assertEquals("device-dev-1-call1", room.localParticipant.identity?.value)
    // The receiver is warm but silent, and nothing is sent before the answer.
    assertTrue(room.lkObjects.audioDeviceModule.speakerMuted)
    assertTrue(room.localParticipant.trackPublications.isEmpty())
    assertEquals("ringing", conversationStatus(id))
    assertTrue(stages(id).containsAll(listOf(NativeMediaStage.REMOTE_SUBSCRIBED, NativeMediaStage.DECODER_FIRST_PCM, NativeMediaStage.DTLS_CONNECTED)))
    call("endVoice")
    until { room(id) == null }

    // Each refused credential leaves the call ringing and tells JS the stage that failed.
    fun refused(media: (String) -> Map<String, Any?>): Map<*, *> {
      val refused = ringWith(server, media)
      until { conversationEvents("prewarmFailed", refused).isNotEmpty() }
      assertNull(room(refused))
      call("endVoice")
      return conversationEvents("prewarmFailed", refused).single()
    }
    assertEquals(mapOf("conversationId" to "call2:1", "stage" to "identity", "errorType" to "IllegalArgumentException"), refused { media(it, subject = "someone-else") })
    // Expired push media needs a credential fetcher, and none is registered.
    assertEquals(mapOf("conversationId" to "call3:1", "stage" to "connect", "errorType" to "IllegalStateException"), refused { media(it, expiresAt = 1) })
    // A release build takes only wss.
    app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    assertEquals(mapOf("conversationId" to "call4:1", "stage" to "connect", "errorType" to "IllegalArgumentException"), refused { media(it) })
    val secure = ringWith(server) { media(it, url = "wss://media.example/rtc") }
    until { NativeMediaStage.PREJOINED in stages(secure) }
  }
}

@RunWith(RobolectricTestRunner::class)
class NativeMediaAnswerTest : NativeMediaHarness() {
  @Test fun answerActivatesTheMediaAndEndReleasesIt() {
    val (server, _) = enrolled()
    audioMode("normal")
    val id = ringWith(server)
    until { NativeMediaStage.PREJOINED in stages(id) }
    assertEquals(null, call("answerVoice"))
    script.idle(300)
    // The claim's grant joins the room; until the system gives the call the audio mode, nothing is sent or heard.
    val room = room(id)!!
    assertNull(microphone(room))
    assertTrue(room.lkObjects.audioDeviceModule.speakerMuted)
    audioMode("inCommunication")
    until { conversationStatus(id) == "connected" && microphone(room)?.muted == false }
    assertTrue(microphone(room)!!.track.enabled)
    assertFalse(room.lkObjects.audioDeviceModule.speakerMuted)
    val answer = stages(id)
    assertTrue(answer.indexOf(NativeMediaStage.MICROPHONE_PUBLISHED) in 0 until answer.indexOf(NativeMediaStage.CAPTURE_STARTED))
    assertEquals(1, conversationEvents("audioActivated", id).size)

    // The end closes the session step by step.
    val track = microphone(room)!!.track
    val answered = signals.size
    assertEquals(null, call("endVoice"))
    fun closing() = signals.drop(answered).filter { it.serverCallId == id }.map { it.stage }
    until { NativeMediaStage.RELEASE_COMPLETED in closing() }
    assertNull(room(id))
    assertTrue(room.localParticipant.trackPublications.isEmpty() && track.disposed)
    val close = closing()
      .filter { it.name.startsWith("CLOSE") || it == NativeMediaStage.CLOSED || it == NativeMediaStage.RELEASE_COMPLETED }
    assertEquals(listOf(NativeMediaStage.CLOSE_REQUESTED, NativeMediaStage.CLOSE_LIFETIME_JOINED, NativeMediaStage.CLOSE_AUDIO_HOOKS_CLOSED,
      NativeMediaStage.CLOSE_OBSERVATION_DRAINED, NativeMediaStage.CLOSE_DISCONNECT_EMITTED, NativeMediaStage.CLOSE_TRACKS_REMOVED,
      NativeMediaStage.CLOSE_ROOM_RELEASED, NativeMediaStage.CLOSED, NativeMediaStage.CLOSE_SESSION_COMPLETED, NativeMediaStage.RELEASE_COMPLETED), close)
    assertEquals(1, conversationEvents("audioDeactivated", id).size)
    // The app's diagnostics log every signal.
    assertTrue(ShadowLog.getLogsForTag("CallMedia").any { it.msg.startsWith("releaseCompleted id=$id ") })

    // Without the audio mode the answer fails: the call ends failed, with what failed.
    audioMode("normal")
    val silent = ringWith(server)
    assertEquals(null, call("answerVoice"))
    until { conversationStatus(silent) == "ended" }
    assertEquals("failed", ended(silent)["reason"])
    assertEquals(mapOf("kind" to "media", "stage" to "audioSession", "timedOut" to true, "timeoutMs" to 1_500L), ended(silent)["failure"])
    assertEquals(1, conversationEvents("audioActivationMissing", silent).size)
    until { room(silent) == null }
  }
}

@RunWith(RobolectricTestRunner::class)
class NativeMediaControlsTest : NativeMediaHarness() {
  @Test fun holdMuteAndTonesReachTheSession() {
    val (server, _) = enrolled()
    val id = connected(server)
    val room = room(id)!!
    assertEquals(null, call("muteVoice", true))
    assertNull(microphone(room))
    assertEquals(null, call("muteVoice", false))
    until { microphone(room)?.muted == false }
    assertEquals(null, voip("playTones", id, "12"))
    assertEquals(null, call("sendDigit", "#"))
    assertEquals(listOf("1", "2", "#"), room.receivedDtmf)

    // The phone layer refuses the app's hold; the system's hold silences the call and its resume brings it back.
    assertTrue(voip("setHeld", id, true).toString().contains("unsupportedHold"))
    run("""{"telecom": "Ada Lovelace", "do": "hold"}""")
    until { conversationStatus(id) == "held" }
    assertTrue(room.lkObjects.audioDeviceModule.speakerMuted)
    assertNull(microphone(room))
    assertTrue(voip("playTones", id, "3").toString().contains("invalid_arguments"))
    assertEquals(1, conversationEvents("audioDeactivated", id).size)
    run("""{"telecom": "Ada Lovelace", "do": "unhold"}""")
    until { microphone(room)?.muted == false && !room.lkObjects.audioDeviceModule.speakerMuted }
    assertEquals(2, conversationEvents("audioActivated", id).size)
    call("endVoice")

    // Muted before the answer, the microphone is published muted and never captures.
    val early = ringWith(server)
    until { NativeMediaStage.PREJOINED in stages(early) }
    assertEquals(null, voip("setMuted", early, true))
    assertEquals(null, call("answerVoice"))
    until { conversationStatus(early) == "connected" && microphone(room(early)) != null }
    assertTrue(microphone(room(early))!!.muted)
    assertFalse(microphone(room(early))!!.track.enabled)
    assertFalse(NativeMediaStage.CAPTURE_STARTED in stages(early))
  }
}

@RunWith(RobolectricTestRunner::class)
class NativeMediaConnectionTest : NativeMediaHarness() {
  @Test fun connectionChangesReachTheCall() {
    val (server, _) = enrolled()
    val id = connected(server)
    room(id)!!.serverReconnecting()
    until { conversationStatus(id) == "reconnecting" }
    room(id)!!.serverReconnected()
    until { conversationStatus(id) == "connected" }
    room(id)!!.serverDisconnected(io.livekit.android.events.DisconnectReason.ROOM_DELETED)
    until { conversationStatus(id) == "ended" }
    assertEquals("remoteEnded", ended(id)["reason"])

    // A ringing call only loses its prewarm, and the answer joins again.
    val ringing = ringWith(server)
    until { NativeMediaStage.PREJOINED in stages(ringing) }
    room(ringing)!!.serverDisconnected(io.livekit.android.events.DisconnectReason.ROOM_DELETED)
    until { NativeMediaStage.PREWARM_LOST in stages(ringing) }
    assertEquals("ringing", conversationStatus(ringing))
    assertEquals(null, call("answerVoice"))
    until { conversationStatus(ringing) == "connected" && room(ringing) != null }
    room(ringing)!!.serverDisconnected(io.livekit.android.events.DisconnectReason.JOIN_FAILURE)
    until { conversationStatus(ringing) == "ended" }
    assertEquals("failed", ended(ringing)["reason"])

    // Reconnecting gives up after thirty seconds.
    val slow = connected(server)
    room(slow)!!.serverReconnecting()
    until { conversationStatus(slow) == "reconnecting" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
    assertEquals("reconnecting", conversationStatus(slow))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    until { conversationStatus(slow) == "ended" }
    assertEquals("failed", ended(slow)["reason"])
    assertTrue(signals.any { it.serverCallId == slow && it.stage == NativeMediaStage.ROOM_DISCONNECTED && it.reason == "RECONNECT_TIMEOUT" })
  }
}

@RunWith(RobolectricTestRunner::class)
class NativeMediaOutgoingTest : NativeMediaHarness() {
  @Test fun mediaProvidedForAPlacedCallActivatesItOrIsIgnored() {
    val (server, _) = enrolled()
    audioMode("inCommunication")
    voip("setHandlerAttached", true, 1)
    val id = place("+15557654321")
    val callId = server.addCall("acct-1", "dev-1", "Grace", "+15557654321", direction = "outgoing")
    server.setStatus(callId, "in-progress")
    // The app hands the server's connection to the call: its room is joined and the microphone published.
    assertEquals(null, call("provideVoiceMedia", id, json(JSONObject(server.connection(callId).toString()))))
    until { microphone(room(callId))?.muted == false && NativeMediaStage.MEDIA_ACTIVATED in stages(id) }
    // Handed again, it is ignored: the call has its session.
    assertEquals(null, call("provideVoiceMedia", id, json(JSONObject(server.connection(callId).toString()))))
    // Media for no known call, and media while native media is off, are ignored too.
    ConversationMedia.provide(app, "nobody", media("nobody"))
    val engine = ConversationEngine.get(app)
    engine.nativeMedia = AndroidNativeMedia.NONE
    ConversationMedia.provide(app, id, media(callId))
    until { signals.count { it.stage == NativeMediaStage.MEDIA_IGNORED } == 3 }
    engine.nativeMedia = AndroidNativeMedia.LIVEKIT
    assertEquals(listOf(id to "alreadyHasSession", "nobody" to "unknownConversation", id to "nativeMediaDisabled"),
      signals.filter { it.stage == NativeMediaStage.MEDIA_IGNORED }.map { it.serverCallId to it.reason })
  }
}
