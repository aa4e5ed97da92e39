package expo.modules.callkittelecom.conversations

import android.content.pm.ApplicationInfo
import android.media.AudioManager
import android.os.Looper
import expo.modules.callkittelecom.ExpoCallKitTelecomModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The native media path through VoIPConversations, on incoming calls reported with a media block. */
@RunWith(RobolectricTestRunner::class)
class NativeMediaTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val signals = CopyOnWriteArrayList<NativeMediaSignal>()
  private val observer = NativeMediaObserver { signals += it }
  private val host = AppContext(app).also {
    it.onEvent = { _, name, body ->
      events += name to body
      // The JavaScript handler places every outgoing call it is asked to.
      if (name == "handlerAction") it.call(MODULE, "settleAction", listOf((body as Map<*, *>)["id"], 1, true, null)) { _, _ -> }
    }
    it.create(listOf(ExpoCallKitTelecomModule::class.java))
  }
  private val engine get() = ConversationEngine.get(app)

  @Before fun setUp() {
    // The engine's own media: these calls are reported straight to the module, so the phone layer
    // that the app's start configures (it decides actions and notifications for its own call legs)
    // stands aside.
    ConversationActions.configure(null)
    ConversationPresentation.configure(null)
    NativeMediaSignals.observers += observer
    engine.audio.mode = AudioManager.MODE_NORMAL
  }

  @After fun tearDown() {
    NativeMediaSignals.observers -= observer
  }

  /** Runs the main looper with its clock kept in step with real time (the media threads run in real time). */
  private fun until(ms: Long = 5_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
      Thread.sleep(5)
    }
    return done()
  }

  private fun call(function: String, vararg args: Any?): Pair<Any?, CodedException?> {
    var result: Pair<Any?, CodedException?>? = null
    host.call(MODULE, function, args.toList()) { value, error -> result = value to error }
    until(10_000) { result != null }
    return result ?: error("$function timed out")
  }

  private fun media(room: String, identity: String = "me", url: String = "wss://media.example/rtc", expiresAt: Long = now() + 600) = mapOf(
    "provider" to "livekit", "url" to url, "token" to token(room, identity), "expiresAt" to expiresAt, "room" to room, "identity" to identity,
  )

  private fun token(room: String, identity: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val claims = JSONObject().put("sub", identity).put("exp", now() + 600).put("video", JSONObject().put("room", room).put("roomJoin", true))
    return listOf("""{"alg":"HS256"}""", claims.toString()).joinToString(".") { encoder.encodeToString(it.toByteArray()) } + ".c2ln"
  }

  private fun now() = System.currentTimeMillis() / 1_000

  private fun ring(id: String, media: Map<String, Any?>) {
    val caller = mapOf("handleType" to "phone", "value" to "+15551234567", "displayName" to "Ada")
    assertEquals(mapOf("status" to "reported", "id" to id), call("reportIncomingConversation", mapOf("eventId" to "ev-$id", "serverCallId" to id, "caller" to caller, "media" to media)).first)
  }

  private fun room(name: String) = Room.connectedRooms.firstOrNull { it.name == name }

  private fun prejoined(id: String) = until { stages(id).contains(NativeMediaStage.PREJOINED) }

  private fun stages(id: String) = signals.filter { it.serverCallId == id }.map { it.stage }

  private fun microphone(room: Room) = room.localParticipant.trackPublications.values.singleOrNull() as LocalTrackPublication?

  /** The call as last published, ended calls included. */
  private fun conversation(id: String): Map<*, *>? = events.reversed().asSequence()
    .filter { it.first == "conversationsChanged" }
    .flatMap { ((it.second as Map<*, *>)["conversations"] as List<*>).asSequence() }
    .firstOrNull { (it as Map<*, *>)["id"] == id } as Map<*, *>?

  /** The payloads of one call's conversation events of [type]. */
  private fun conversationEvents(type: String, id: String) = events.filter { it.first == "conversationEvent" && (it.second as Map<*, *>)["type"] == type }
    .map { (it.second as Map<*, *>)["payload"] as Map<*, *> }.filter { it["conversationId"] == id }

  /** Rings, answers from the app and lets the system put audio in communication mode. */
  private fun connected(id: String): Room {
    ring(id, media(id))
    assertTrue(prejoined(id))
    assertNull(call("joinConversation", id).second)
    engine.audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertTrue(until { conversation(id)?.get("status") == "connected" && microphone(room(id)!!)?.muted == false })
    return room(id)!!
  }

  @Test fun prewarmJoinsTheRoomWhileRingingAndReportsFailedStages() {
    ring("warm", media("warm"))
    assertTrue(prejoined("warm"))
    val room = room("warm")!!
    assertEquals("me", room.localParticipant.identity?.value)
    // The receiver is warm but silent, and nothing is sent before the answer.
    assertTrue(room.lkObjects.audioDeviceModule.speakerMuted)
    assertTrue(room.localParticipant.trackPublications.isEmpty())
    assertEquals("ringing", conversation("warm")?.get("status"))
    assertTrue(stages("warm").containsAll(listOf(NativeMediaStage.REMOTE_SUBSCRIBED, NativeMediaStage.DECODER_FIRST_PCM, NativeMediaStage.DTLS_CONNECTED)))

    ring("stranger", media("stranger") + ("identity" to "someone-else"))
    assertTrue(until { conversationEvents("prewarmFailed", "stranger").isNotEmpty() })
    assertEquals(listOf(mapOf("conversationId" to "stranger", "stage" to "identity", "errorType" to "IllegalArgumentException")),
      conversationEvents("prewarmFailed", "stranger"))
    assertEquals(null, room("stranger"))
  }

  @Test fun prewarmChecksTheCredentials() {
    val info = engine.context.applicationInfo
    // A debuggable build may use ws; a release build only wss.
    ring("debug-ws", media("debug-ws", url = "ws://127.0.0.1:7880"))
    assertTrue(prejoined("debug-ws"))
    info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    try {
      ring("release-ws", media("release-ws", url = "ws://127.0.0.1:7880"))
      ring("expired", media("expired", expiresAt = now() - 1))
      assertTrue(until { conversationEvents("prewarmFailed", "expired").isNotEmpty() && conversationEvents("prewarmFailed", "release-ws").isNotEmpty() })
    } finally {
      info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }
    assertEquals(listOf(mapOf("conversationId" to "release-ws", "stage" to "connect", "errorType" to "IllegalArgumentException")),
      conversationEvents("prewarmFailed", "release-ws"))
    // Expired push media needs a credential fetcher, and none is registered.
    assertEquals(listOf(mapOf("conversationId" to "expired", "stage" to "connect", "errorType" to "IllegalStateException")),
      conversationEvents("prewarmFailed", "expired"))
    assertTrue(conversationEvents("prewarmFailed", "debug-ws").isEmpty())
  }

  @Test fun answerPublishesTheMicrophoneMutedAndUnmutesItInCommunicationMode() {
    ring("answer", media("answer"))
    assertTrue(prejoined("answer"))
    assertNull(call("joinConversation", "answer").second)
    until(300) { false }
    val room = room("answer")!!
    // Until the system gives the call the audio mode, nothing is published or heard.
    assertNull(microphone(room))
    assertTrue(room.lkObjects.audioDeviceModule.speakerMuted)
    engine.audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertTrue(until { conversation("answer")?.get("status") == "connected" })
    assertTrue(until { microphone(room)?.muted == false })
    assertTrue(microphone(room)!!.track.enabled)
    assertFalse(room.lkObjects.audioDeviceModule.speakerMuted)
    val answer = stages("answer")
    assertTrue(answer.indexOf(NativeMediaStage.MICROPHONE_PUBLISHED) in 0 until answer.indexOf(NativeMediaStage.CAPTURE_STARTED))
    assertEquals(1, conversationEvents("audioActivated", "answer").size)
  }

  @Test fun answerWithoutTheAudioModeEndsFailedWithTheFailureSnapshot() {
    ring("no-mode", media("no-mode"))
    assertTrue(prejoined("no-mode"))
    assertNull(call("joinConversation", "no-mode").second)
    assertTrue(until { conversation("no-mode")?.get("status") == "ended" })
    val ended = conversation("no-mode")!!["ended"] as Map<*, *>
    assertEquals("failed", ended["reason"])
    assertEquals(mapOf("kind" to "media", "stage" to "audioSession", "timedOut" to true, "timeoutMs" to 1_500L), ended["failure"])
    assertEquals(1, conversationEvents("audioActivationMissing", "no-mode").size)
    assertTrue(until { room("no-mode") == null })
  }

  @Test fun holdMuteAndTonesReachTheSession() {
    val room = connected("controls")
    val speaker = room.lkObjects.audioDeviceModule
    assertNull(call("setMuted", "controls", true).second)
    assertNull(microphone(room))
    assertNull(call("setMuted", "controls", false).second)
    assertTrue(until { microphone(room)?.muted == false })
    assertNull(call("playTones", "controls", "12#").second)
    assertEquals(listOf("1", "2", "#"), room.receivedDtmf)

    assertNull(call("setHeld", "controls", true).second)
    assertTrue(speaker.speakerMuted)
    assertNull(microphone(room))
    assertEquals("invalid_arguments", JSONObject(call("playTones", "controls", "3").second!!.message!!.substringAfter(':')).getString("code"))
    assertEquals(1, conversationEvents("audioDeactivated", "controls").size)
    assertNull(call("setHeld", "controls", false).second)
    assertTrue(until { microphone(room)?.muted == false && !speaker.speakerMuted })
    assertEquals(2, conversationEvents("audioActivated", "controls").size)
  }

  @Test fun muteBeforeTheAnswerKeepsTheMicrophoneMuted() {
    ring("early-mute", media("early-mute"))
    assertTrue(prejoined("early-mute"))
    assertNull(call("setMuted", "early-mute", true).second)
    assertNull(call("joinConversation", "early-mute").second)
    engine.audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertTrue(until { conversation("early-mute")?.get("status") == "connected" })
    val microphone = microphone(room("early-mute")!!)!!
    assertTrue(microphone.muted)
    assertFalse(microphone.track.enabled)
    assertFalse(stages("early-mute").contains(NativeMediaStage.CAPTURE_STARTED))
  }

  @Test fun connectionChangesReachTheCall() {
    val room = connected("net")
    room.serverReconnecting()
    assertTrue(until { conversation("net")?.get("status") == "reconnecting" })
    room.serverReconnected()
    assertTrue(until { conversation("net")?.get("status") == "connected" })
    room.serverDisconnected(DisconnectReason.ROOM_DELETED)
    assertTrue(until { conversation("net")?.get("status") == "ended" })
    assertEquals("remoteEnded", (conversation("net")!!["ended"] as Map<*, *>)["reason"])

    connected("net-lost").serverDisconnected(DisconnectReason.JOIN_FAILURE)
    assertTrue(until { conversation("net-lost")?.get("status") == "ended" })
    assertEquals("failed", (conversation("net-lost")!!["ended"] as Map<*, *>)["reason"])

    // A ringing call only loses its prewarm, and the answer joins again.
    ring("net-ringing", media("net-ringing"))
    assertTrue(prejoined("net-ringing"))
    room("net-ringing")!!.serverDisconnected(DisconnectReason.ROOM_DELETED)
    assertTrue(until { stages("net-ringing").contains(NativeMediaStage.PREWARM_LOST) })
    assertEquals("ringing", conversation("net-ringing")?.get("status"))
    assertNull(call("joinConversation", "net-ringing").second)
    engine.audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertTrue(until { conversation("net-ringing")?.get("status") == "connected" && room("net-ringing") != null })
  }

  @Test fun reconnectingGivesUpAfterThirtySeconds() {
    connected("net-slow").serverReconnecting()
    assertTrue(until { conversation("net-slow")?.get("status") == "reconnecting" })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
    assertEquals("reconnecting", conversation("net-slow")?.get("status"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(until { conversation("net-slow")?.get("status") == "ended" })
    assertEquals("failed", (conversation("net-slow")!!["ended"] as Map<*, *>)["reason"])
    assertTrue(signals.any { it.stage == NativeMediaStage.ROOM_DISCONNECTED && it.reason == "RECONNECT_TIMEOUT" })
  }

  @Test fun mediaProvidedForAnOutgoingCallActivatesItOrIsIgnored() {
    call("setHandlerAttached", true, 1)
    assertEquals("out", call("startConversation", mapOf("id" to "out", "to" to mapOf("id" to "+15557654321"))).first)
    ConversationMedia.provide(app, "out", media("out"))
    engine.audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertTrue(until { microphone(room("out") ?: return@until false)?.muted == false })
    assertTrue(until { stages("out").contains(NativeMediaStage.MEDIA_ACTIVATED) })
    assertEquals("connecting", conversation("out")?.get("status"))

    ConversationMedia.provide(app, "out", media("out"))
    ConversationMedia.provide(app, "nobody", media("nobody"))
    engine.nativeMedia = AndroidNativeMedia.NONE
    try {
      ConversationMedia.provide(app, "out", media("out"))
      assertTrue(until { signals.count { it.stage == NativeMediaStage.MEDIA_IGNORED } == 3 })
    } finally {
      engine.nativeMedia = AndroidNativeMedia.LIVEKIT
    }
    assertEquals(listOf("out" to "alreadyHasSession", "nobody" to "unknownConversation", "out" to "nativeMediaDisabled"),
      signals.filter { it.stage == NativeMediaStage.MEDIA_IGNORED }.map { it.serverCallId to it.reason })
  }

  @Test fun endUnpublishesAndReleasesTheRoomStepByStep() {
    val room = connected("bye")
    val track = microphone(room)!!.track
    assertNull(call("endConversation", "bye").second)
    assertTrue(until { stages("bye").contains(NativeMediaStage.RELEASE_COMPLETED) })
    assertNull(room("bye"))
    assertTrue(room.localParticipant.trackPublications.isEmpty())
    assertTrue(track.disposed)
    val close = stages("bye").filter { it.name.startsWith("CLOSE") || it == NativeMediaStage.RELEASE_COMPLETED }
    assertEquals(listOf(NativeMediaStage.CLOSE_REQUESTED, NativeMediaStage.CLOSE_LIFETIME_JOINED, NativeMediaStage.CLOSE_AUDIO_HOOKS_CLOSED,
      NativeMediaStage.CLOSE_OBSERVATION_DRAINED, NativeMediaStage.CLOSE_DISCONNECT_EMITTED, NativeMediaStage.CLOSE_TRACKS_REMOVED,
      NativeMediaStage.CLOSE_ROOM_RELEASED, NativeMediaStage.CLOSED, NativeMediaStage.CLOSE_SESSION_COMPLETED, NativeMediaStage.RELEASE_COMPLETED), close)
    assertEquals(1L, signals.single { it.serverCallId == "bye" && it.stage == NativeMediaStage.RELEASE_COMPLETED }.measurements["completed"])
    assertEquals(1, conversationEvents("audioDeactivated", "bye").size)
  }

  private companion object {
    const val MODULE = "VoIPConversations"
  }
}
