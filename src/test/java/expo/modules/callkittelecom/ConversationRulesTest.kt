/*
 * Checks the small rules under the call jobs one by one: action handler deadlines and refusals,
 * end reasons, disconnect retries, notification rosters and alert schedules, the video baseline,
 * media deadlines, and push decoding and admission. Coroutines start with async on a
 * main-dispatcher scope. They move only when advance runs the paused main looper, and results are
 * then read with getCompleted. Every time involved is the looper's clock, so each deadline and gap
 * below is checked to the millisecond.
 */
package expo.modules.callkittelecom

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.telecom.CallControlResult
import expo.modules.callkittelecom.conversations.*
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the call jobs rest on, on the main thread's clock. */
@RunWith(RobolectricTestRunner::class)
class ConversationRulesTest {
  /**
   * Under Robolectric the main dispatcher runs on the main looper, so nothing launched here
   * progresses until advance idles it.
   */
  private val scope = CoroutineScope(Dispatchers.Main)

  /**
   * idleFor moves the paused clock forward by ms and runs every task that falls due, so delays and
   * timeouts fire at known times; advance(0) runs only what is already queued.
   */
  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun handlerBudgetsAndRefusals() {
    val decision = ConversationActionDecision(scope, { _, _ -> })
    // Suspends until cancelled, so only the decision's own deadline can finish an ask made with
    // it.
    val silent = ConversationActionHandler { awaitCancellation() }
    val end = scope.async { decision.ask(ConversationAction.End("c", null, "app"), silent) }
    val answer = scope.async { decision.ask(ConversationAction.Answer("c", null, "app"), silent) }
    // At 2500 ms End has been cut off but Answer has not, and by 3500 ms Answer is refused too, so
    // End's budget is at most 2500 ms and Answer's lies between 2500 and 3500 ms.
    advance(2500)
    assertEquals("deadline_exceeded", end.getCompleted().rejection().code)
    assertFalse(answer.isCompleted)
    advance(1000)
    assertEquals(ConversationActionResult.Refuse("handlerTimedOut"), answer.getCompleted().result)
    // A handler that throws ends the ask as handler_failed rather than being rethrown.
    val failing = scope.async { decision.ask(ConversationAction.Answer("c", null, "app"), { error("boom") }) }
    // Polls one millisecond of clock and one of real time per turn until the failing ask finishes,
    // instead of fixing how long that takes.
    while (!failing.isCompleted) advance(1).also { Thread.sleep(1) }
    assertEquals("handler_failed", failing.getCompleted().rejection().code)
    // Created already completed, so the remote end counts as having happened before the ask
    // starts.
    val remote = CompletableDeferred(Unit)
    val ended = scope.async { decision.ask(ConversationAction.End("c", null, "app"), silent, remote) }
    advance(0)
    // With the remote end done, End proceeds on the first run of queued work without waiting for
    // the silent handler.
    assertEquals(ConversationActionResult.Proceed(), ended.getCompleted().result)
    // Answer is always refusable; hold and mute only when the app asked.
    assertEquals(listOf(true, true, false, false), listOf(
      ConversationAction.Answer("c", null, "system"), ConversationAction.Mute("c", null, "app", true),
      ConversationAction.Hold("c", null, "system", true), ConversationAction.End("c", null, "app"),
    ).map { it.canRefuse() })
  }

  @Test
  fun endReasons() {
    // A refusal's end reason "local" is kept, while "busy" comes out as "failed".
    assertEquals(listOf("local", "failed"), listOf("local", "busy").map { ConversationActionResult.Refuse("r", it).validEndReason() })
    // A wire end keeps neither "busy" nor any other shown reason here; it reads as "remoteEnded".
    assertEquals("remoteEnded", NativeCallEnded.wire(mapOf("eventId" to "e", "serverCallId" to "s", "reason" to "busy"))!!.reason)
    // A blank eventId makes the wire event invalid, so no event is built.
    assertNull(NativeCallEnded.wire(mapOf("eventId" to " ", "serverCallId" to "s")))
    // An end the app reports gets an eventId derived from the server call id, "app-ended:s", and
    // "busy" again becomes "failed".
    assertEquals(mapOf("eventId" to "app-ended:s", "serverCallId" to "s", "reason" to "failed"), NativeCallEnded.reported("s", "busy"))
    val elsewhere = NativeCallEnded("e", "s", "answeredElsewhere")
    // The same answeredElsewhere end yields ANSWERED_ELSEWHERE for argument 33 and REMOTE for 34.
    assertEquals(listOf(android.telecom.DisconnectCause.ANSWERED_ELSEWHERE, android.telecom.DisconnectCause.REMOTE),
      listOf(33, 34).map { elsewhere.disconnectCause(it).code })
  }

  @Test
  fun disconnectRetriesBackOffUntilRemovedOrTheDeadline() {
    // Two errors with code 1, then code 3, which the disconnect treats as the call being removed.
    val results = ArrayDeque(listOf(CallControlResult.Error(1), CallControlResult.Error(1), CallControlResult.Error(3)))
    val times = mutableListOf<Long>()
    // Each attempt records the clock and takes the next queued result.
    val removal = CoreCallDisconnect(scope).start { times += SystemClock.uptimeMillis(); results.removeFirst() }
    advance(400)
    assertEquals(CoreDisconnectOutcome.REMOVED, removal.getCompleted())
    // Attempts at 0, 100 and 350 ms: the wait grows from 100 to 250 ms, and all three fit in 400
    // ms.
    assertEquals(listOf(0L, 100L, 350L), times.map { it - times[0] })
    // A call whose every attempt fails with code 1 is given up only at the 60 000 ms deadline.
    val stuck = CoreCallDisconnect(scope, deadlineMillis = 60_000)
    val expired = stuck.start { CallControlResult.Error(1) }
    advance(60_001)
    assertEquals(CoreDisconnectOutcome.DEADLINE_EXPIRED, expired.getCompleted())
    // The late removal backoff runs 10 s, 30 s, 60 s, then stays at 120 s from the fourth attempt
    // on.
    assertEquals(listOf(10_000L, 30_000L, 60_000L, 120_000L, 120_000L), (1..5).map(::coreLateRemovalBackoffMillis))
  }

  @Test
  fun notificationRosterAndSchedules() {
    val roster = CallNotificationRoster()
    roster.put("a", mapOf("status" to "connected", "members" to listOf("Ada")))
    roster.put("b", mapOf("status" to "held"))
    roster.put("c", mapOf("status" to "ringing"))
    // The connected call is primary, the ringing one waits, and the held one shows only in the
    // summary.
    roster.plan().let { assertEquals(listOf("a", listOf("c"), "1 call on hold"), listOf(it.primary!!["id"], it.waiting.map { w -> w["id"] }, it.heldSummary)) }
    roster.ending("a")
    roster.put("d", mapOf("status" to "held"))
    // The ending call keeps its fields for the ending card.
    roster.plan("a").let { assertEquals(listOf("a", listOf("Ada"), listOf("c", "b", "d"), "2 calls on hold"), listOf(it.primary!!["id"], it.primary!!["members"], it.waiting.map { w -> w["id"] }, it.heldSummary)) }
    val ringing = RingingAlertSchedule()
    // With nothing posted yet an alert may go at once.
    assertEquals(0L, ringing.delayMillis(0))
    ringing.requested(1)
    ringing.requested(2)
    ringing.posted(1, 0)
    // Post 1 at time 0, with request 2 still open, puts the next alert 1100 ms away.
    assertEquals(1100L, ringing.delayMillis(0))
    ringing.posted(2, 0)
    // Times are nanoseconds: 300 000 000 ns is 300 ms after post 2, and 1100 − 300 = 800 ms
    // remain.
    assertEquals(800L, ringing.delayMillis(300_000_000))
    // A ringing post that the platform shows late is awaited, and the next alert counts from when it shows.
    val app = RuntimeEnvironment.getApplication()
    val manager = app.getSystemService(NotificationManager::class.java)
    fun ringingDelay() = ConversationService.ringingSchedule.delayMillis(SystemClock.elapsedRealtimeNanos())
    // Watches for notification 7 carrying sequence 99 before the ringing schedule counts it as
    // posted.
    ConversationService.observeRingingPost(manager, 7, 99)
    advance(50)
    // 50 ms later the post has not shown, so the full 1100 ms wait still stands.
    assertEquals(1100L, ringingDelay())
    manager.notify(7, Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_def_app_icon)
      .addExtras(Bundle().apply { putLong("expo.modules.callkittelecom.ringingPostSequence", 99) }).build())
    advance(20)
    // Once it shows, part of the gap has run, so 1090 ms remain.
    assertEquals(1090L, ringingDelay())
    // Refreshes compare content with this equality, so an equal body is not posted again.
    val refreshes = NotificationRefreshSchedule<String>({ a, b -> a == b })
    refreshes.posted(1, "x", 0)
    assertFalse(refreshes.request(1, "x"))
    assertTrue(refreshes.request(1, "y"))
    // 400 ms after the post at time 0, 700 ms remain before the changed content may be posted.
    assertEquals(700L, refreshes.delay(1, 400_000_000).inWholeMilliseconds)
  }

  @Test
  fun videoBaselineAndMediaDeadlines() {
    // The system's first report is the baseline, even where it differs from the call's flag.
    val video = ConversationVideo(true, {}, {}, { _, _ -> error("not a change") })
    // The first report returns false and leaves isVideo false, and the change callback, which
    // would throw, is never called.
    assertFalse(video.observed(false) || video.isVideo)
    // A spent budget times out at once, and the timeout is recorded.
    val deadlines = NativeMediaDeadlines()
    // The deadlines element is in the context, so the timeout raised by a zero budget is recorded
    // there and caught by runCatching.
    val timeout = runBlocking(deadlines) { runCatching { withNativeMediaDeadline(0) { "ran" } }.exceptionOrNull() }
    assertTrue(timeout is TimeoutCancellationException)
    // The recorded budget for that timeout reads back as 0.
    assertEquals(0L, deadlines.timeoutMs(timeout!!))
  }

  @Test
  fun pushDecodingAndAdmission() {
    fun decode(vararg data: Pair<String, String>) = DefaultCallPushDecoder.decode(mapOf(*data))
    // A push of any other message type decodes to nothing.
    assertNull(decode("messageType" to "chat"))
    // Only the snake_case "call_ended" type is decoded; "callEnded" is not, and a missing reason
    // becomes "remoteEnded".
    assertNull(decode("messageType" to "callEnded", "callEnded" to """{"serverCallId":"s"}"""))
    assertEquals(DecodedCallPush.Ended(EndedCallPush("s", "e", "remoteEnded")), decode("messageType" to "call_ended", "call_ended" to """{"serverCallId":"s","eventId":"e"}"""))
    // A non-boolean hasVideo and non-object metadata do not fail decoding; the push still decodes,
    // with null as its third field.
    val incoming = decode("messageType" to "incomingCall", "incomingCall" to """{"serverCallId":"s","eventId":"e","hasVideo":"yes","metadata":1}""")
    assertEquals(IncomingCallPush("s", "e", null), (incoming as DecodedCallPush.Incoming).push)
    // A call ended while its admission is being decided is refused once admitted.
    val reported = mutableListOf<Any?>()
    val refusals = mutableListOf<String?>()
    // Reports are counted and answered as reported, and the last callback keeps only the reasons
    // of PUSH_REFUSED stages.
    val push = NativeCallPush({ reported += it; mapOf("status" to "reported", "id" to "s") }, { _, consumed -> consumed() }, { true }, { true }, {},
      { _, stage, _, reason -> if (stage == NativeMediaStage.PUSH_REFUSED) refusals += reason })
    // Holds the admission decision open until completed.
    val gate = CompletableDeferred<CallPushDecision>()
    val pending = scope.async { push.handle(incoming, false, { gate.await() }) }
    // Lets the incoming push reach the gate before the end push arrives.
    advance(0)
    scope.async { push.handle(DecodedCallPush.Ended(EndedCallPush("s", "e2", "remoteEnded")), false) }
    gate.complete(CallPushDecision.Admit)
    advance(0)
    // The admitted push is then refused as callEndedBeforeAdmission and returns null.
    assertNull(pending.getCompleted())
    assertEquals(listOf("callEndedBeforeAdmission"), refusals)
    // Handled with the second argument true, the same push is reported.
    assertEquals(mapOf("status" to "reported", "id" to "s"), scope.async { push.handle(incoming, true) }.also { advance(0) }.getCompleted())
    // The refused admission never reached the report callback, so the only report is the last one.
    assertEquals(1, reported.size)
  }
}
