/*
 * Drives the VoIPConversations module through an Expo AppContext built from the app's module list,
 * calling its functions by name and recording each event it emits. Calls wait on the main looper
 * without moving its clock. The tests check that each change is published once with a new
 * revision, that an incoming call reaches Telecom and a ringing notification, that a repeated
 * event is served from cache, and that remote and local ends finish a call once.
 */
package expo.modules.callkittelecom

import android.app.NotificationManager
import android.os.Looper
import android.telecom.DisconnectCause
import com.rentetro.phone.host.ShadowTelecomCalls
import expo.modules.ExpoModulesPackageList
import expo.modules.callkittelecom.conversations.ConversationService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The VoIPConversations module, created by the Expo host from the app's module list. */
@RunWith(RobolectricTestRunner::class)
class VoIPConversationsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Map<*, *>>>()
  /**
   * Every event is kept in order as its name and map body.
   */
  private val host = AppContext(app).apply {
    onEvent = { _, name, body -> events += name to body as Map<*, *> }
    // Registers the modules before any call, so VoIPConversations can be called by name.
    create(ExpoModulesPackageList.getModulesList())
  }

  private fun call(function: String, vararg args: Any?): Any? {
    var result: Pair<Any?, CodedException?>? = null
    // The callback stores a pair even for a null value, so a null result still ends the wait.
    host.call("VoIPConversations", function, args.toList()) { value, error -> result = value to error }
    // Runs the main thread's work without moving the clock, so no call deadline passes meanwhile.
    while (result == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(1) }
    // A rejected call throws its CodedException here, failing the test; otherwise the value is
    // returned.
    return result!!.second?.let { throw it } ?: result!!.first
  }

  /**
   * Reports an incoming call with a phone handle and the given display name.
   */
  private fun incoming(eventId: String, id: String, name: String = "Ada") = call(
    "reportIncomingConversation",
    mapOf("eventId" to eventId, "serverCallId" to id, "caller" to mapOf("handleType" to "phone", "value" to "+15551234567", "displayName" to name)),
  )

  /**
   * The status of the one listed conversation with this id, or null when it is not listed.
   */
  private fun status(id: String) = ((call("getConversations") as Map<*, *>)["conversations"] as List<*>)
    .map { it as Map<*, *> }.singleOrNull { it["id"] == id }?.get("status")

  /**
   * Payloads of conversationEvent events of one type, in order.
   */
  private fun conversationEvents(type: String) = events.filter { it.first == "conversationEvent" && it.second["type"] == type }.map { it.second["payload"] as Map<*, *> }

  @Test
  fun setUpBindsTheModuleAndPublishesEachChange() {
    // The revision before anything happens, read from the snapshot property.
    val before = (host.get("VoIPConversations", "snapshot") as Map<*, *>)["revision"] as Long
    incoming("ev-setup", "call-setup")
    val changes = events.filter { it.first == "conversationsChanged" }.map { it.second }
    // One report gives exactly one change, one revision on.
    assertEquals(listOf(before + 1), changes.map { it["revision"] })
    assertEquals(changes.last(), call("getConversations"))
    // The published change, getConversations and the snapshot are the same map.
    assertEquals(changes.last(), host.get("VoIPConversations", "snapshot"))
    call("getConversations")
    // Reading the conversations publishes no further change.
    assertEquals(1, events.count { it.first == "conversationsChanged" })
  }

  @Test
  fun incomingCallRingsThroughTelecomAndItsNotification() {
    val result = incoming("ev-in", "call-in", "Bo")
    assertEquals(mapOf("status" to "reported", "id" to "call-in"), result)
    assertEquals("ringing", status("call-in"))
    assertEquals("ringing", ShadowTelecomCalls.calls.single { it.attributes.displayName == "Bo" }.state)
    assertEquals(listOf("reported"), conversationEvents("incomingConversationOutcome").map { (it["outcome"] as Map<*, *>)["status"] })
    // The device starts the foreground service the engine asked for; the phone layer's presentation names the card.
    Robolectric.buildService(ConversationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    assertTrue(posted.any { it.channelId == "phone-ringing" && it.extras.getString("android.title") == "Bo" })
    // The same event again within the window gets the cached result.
    assertEquals(result, incoming("ev-in", "call-in", "Bo"))
    // The cached repeat did not add a second Telecom call.
    assertEquals(1, ShadowTelecomCalls.calls.count { it.attributes.displayName == "Bo" })
    // An empty serverCallId is refused in the returned map, not thrown.
    val refused = incoming("ev-bad", "", "Bo") as Map<*, *>
    assertEquals("invalid_arguments", (refused["error"] as Map<*, *>)["code"])
  }

  @Test
  fun remoteEndFinishesTheCallOnce() {
    incoming("ev-remote", "call-remote", "Cy")
    val ended = mapOf("eventId" to "end-remote", "serverCallId" to "call-remote", "reason" to "answeredElsewhere")
    // The first end is applied and reported as answeredElsewhere with its eventId.
    assertEquals(true, call("receiveCallEnded", ended))
    assertEquals(listOf("end-remote"), conversationEvents("answeredElsewhere").map { it["eventId"] })
    // The same end again returns false and publishes nothing more.
    assertEquals(false, call("receiveCallEnded", ended))
    // An ended call is no longer listed, and its Telecom call is gone.
    assertEquals(null, status("call-remote"))
    assertTrue(ShadowTelecomCalls.calls.none { it.attributes.displayName == "Cy" })
  }
}

@RunWith(RobolectricTestRunner::class)
class VoIPConversationsEndTest : ConversationHarness() {
  @Test
  fun endDeclinesARingingCallThroughTelecom() {
    val (server, _) = enrolled()
    val id = pushed(server, "Di Fox")
    val telecom = telecom("Di Fox")
    // Ending a ringing call returns null and disconnects it in Telecom as LOCAL.
    assertEquals(null, voip("endConversation", id))
    assertEquals(DisconnectCause.LOCAL, telecom.disconnectCause?.code)
    assertEquals("local", ended(id)["reason"])
    // The server is told of the decline, which may happen after the end returns.
    until { sent(server, "decline") }
    // Once ended, the conversation is unknown to a second end.
    assertEquals("error:unknown_conversation", voip("endConversation", id))
  }
}
