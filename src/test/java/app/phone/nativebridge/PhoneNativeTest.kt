/*
 * Covers the PhoneNative module's device facts, contacts, installation identity, enrollment, push
 * readiness, owner alerts and voice previews, with one test class each. PhoneNativeHarness builds
 * the activity and a Script before each test and keeps every printed line for the whole test.
 * run() returns only the lines its own steps add, while events() reads all of them. call() reduces
 * a module call to its result or to "error:" plus the code, so tests compare plain values.
 * enrolled() and until() handle the asynchronous parts, with until() advancing the app's main
 * thread and real time together until a condition holds or 10 s pass.
 */
package app.phone.nativebridge

import Script
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.util.Base64
import com.rentetro.phone.MainActivity
import com.rentetro.phone.host.CallControlServer
import com.rentetro.phone.host.ShadowFirebaseMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the PhoneNative module as the launcher does. Each test class runs in its own process (the
 * pom forks one per class), as each start of the app on a device does: the app keeps process-wide
 * state (React host, call engine, enrollment).
 */
abstract class PhoneNativeHarness {
  val app get() = RuntimeEnvironment.getApplication()
  /**
   * Grows through the whole test and is never cleared, so events() also sees events from earlier
   * runs.
   */
  val lines = mutableListOf<JSONObject>()
  lateinit var controller: ActivityController<MainActivity>
  lateinit var script: Script

  @Before
  fun start() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // A test may swap in a new Script later; lines stays shared.
    script = Script(controller) { lines += it }
  }

  /** Runs [steps]; returns the lines they print. A step's error fails the test unless it [expects] errors. */
  fun run(vararg steps: String, expects: Boolean = false): List<JSONObject> {
    // The index where this run's lines begin.
    val from = lines.size
    steps.forEach { script.step(JSONObject(it)) }
    return lines.drop(from).also { printed -> if (!expects) printed.firstOrNull { it.has("error") }?.let { throw AssertionError("step failed: $it") } }
  }

  /** The result of calling [function], or its error code. */
  fun call(function: String, vararg args: Any?): Any? =
    run(JSONObject().put("call", "PhoneNative.$function").put("args", org.json.JSONArray(args.toList())).toString(), expects = true)
      .last { it.has("call") }.let { it.optJSONObject("error")?.let { e -> "error:" + e.getString("code") } ?: it.opt("result").takeIf { r -> r != JSONObject.NULL } }

  /** The bodies of every [name] event so far. */
  fun events(name: String) = lines.filter { it.optString("event") == name }.map { it.getJSONObject("body") }

  /** A server, and this device bound and registered with it as [account]. */
  fun enrolled(account: String = "acct-1"): Pair<CallControlServer, String> {
    val server = CallControlServer()
    val endpoint = server.start()
    // The first bind of an owner reports reset.
    assertEquals("reset", call("bindVoiceOwner", account, "dev-1", endpoint))
    // Registers with the enrollment payload the server builds for this account and device.
    assertEquals(null, call("registerVoice", server.enroll(endpoint, account, "dev-1")))
    // Ready once the server confirmed the push token.
    until { call("getVoIPPushReady") == true }
    return server to endpoint
  }

  /** Runs the app (its main thread, and real time for its requests) until [condition] holds. */
  fun until(condition: () -> Boolean) {
    // The deadline uses the wall clock, so slow server threads count against it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      // Each round advances the main looper 16 ms and then sleeps 10 ms of real time so the
      // server's threads can progress.
      script.idle(16)
      Thread.sleep(10)
    }
    // Another 100 ms after the condition holds lets the work it triggered settle.
    script.idle(100)
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeDeviceTest : PhoneNativeHarness() {
  @Test
  fun carrierAndDeviceFacts() {
    // Declares the telephony subscription feature and a ready SIM, so the SIM's code is reported.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, true)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply { setSimOperator("310260"); setSimState(TelephonyManager.SIM_STATE_READY) }
    assertEquals("310260", call("getSimMccMnc"))
    assertEquals(true, call("openForwardingDialer", "*21*5551234#"))
    val dial = shadowOf(app).nextStartedActivity
    // The dial intent's tel URI encodes # as %23.
    assertEquals(Intent.ACTION_DIAL to "tel:*21*5551234%23", dial.action to dial.dataString)
    // A code containing a space is refused, and no dialer opens.
    assertEquals(false, call("openForwardingDialer", "*21*555 1234#"))
    assertEquals("inactive", call("getDoNotDisturb"))
    app.getSystemService(NotificationManager::class.java).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    // The priority interruption filter counts as active.
    assertEquals("active", call("getDoNotDisturb"))
    assertEquals(false, call("requestFocusPermission"))
    assertEquals(true, call("openFullScreenIntentSettings"))
    // The settings screen is started from the activity, not from the application.
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(controller.get()).nextStartedActivity.action)
    assertEquals(3, (call("getNativeContract") as JSONObject).getInt("version"))
    val installation = call("getAndroidInstallation") as JSONObject
    assertEquals("com.rentetro.phone 1.0.0 false", "${installation["packageName"]} ${installation["versionName"]} ${installation["directDownload"]}")
    val capabilities = call("getCapabilities", "all") as JSONObject
    // Before any request, the contacts permission reads undetermined.
    assertEquals("undetermined", capabilities.getJSONObject("contacts").getString("permission"))
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeContactsTest : PhoneNativeHarness() {
  @Test
  fun contactsAndTheirEditor() {
    // Without READ_CONTACTS, listing contacts is an error.
    assertTrue(call("getContacts", 10).toString().startsWith("error:"))
    run("""{"grant": "android.permission.READ_CONTACTS"}""")
    assertEquals("granted", call("requestContactsPermission"))
    run(
      """{"addContact": {"name": "Ann Lee", "phones": ["+15550100"], "emails": ["ann@example.com"]}}""",
      """{"addContact": {"name": "Bob Stone", "phones": ["+15550111"]}}""",
    )
    val all = call("getContacts", 10) as JSONObject
    val ann = all.getJSONArray("contacts").let { c -> (0 until c.length()).map(c::getJSONObject) }.single { it["displayName"] == "Ann Lee" }
    // org.json escapes slashes, so they are unescaped before the comparison.
    assertEquals("""["+15550100"] ["ann@example.com"]""", "${ann["phoneNumbers"]} ${ann["emailAddresses"]}".replace("\\/", "/"))
    assertTrue(ann.has("phoneLabels"))
    // A page of size 1 with no cursor returns one contact and a next cursor.
    val page = call("getContactsPage", 1, null) as JSONObject
    assertEquals(1, page.getJSONArray("contacts").length())
    run("""{"addContact": {"name": "Cy Young", "phones": ["+15550122"]}}""")
    // Once a contact has been added, the earlier cursor is refused.
    assertTrue(call("getContactsPage", 1, page.getString("nextCursor")).toString().startsWith("error:"))
    // A partial name and number give UNAVAILABLE, while the padded exact name with the full number
    // opens the editor with the name trimmed.
    assertTrue(call("openContactEditor", "Ann", "5550100").toString().startsWith("error:UNAVAILABLE"))
    var editor: Any? = null
    script.expo.call("PhoneNative", "openContactEditor", listOf(" Ann Lee ", "+15550100")) { value, _ -> editor = value }
    run("""{"wait": 50}""")
    val started = shadowOf(controller.get()).nextStartedActivityForResult
    assertEquals("Ann Lee", started.intent.getStringExtra("name"))
    // A result of OK resolves the promise with status closed.
    shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
    assertEquals(mapOf("status" to "closed"), editor)
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeInstallationTest : PhoneNativeHarness() {
  @Test
  fun installationIdentityOutlivesARestart() {
    val id = call("getDurableDeviceId")
    val proof = call("getColdPushProof") as String
    // The id is "device_" followed by 64 lowercase hex digits.
    assertTrue((id as String).matches(Regex("device_[0-9a-f]{64}")))
    // A new activity and Script in the same process still report the same id and proof.
    script = Script(Robolectric.buildActivity(MainActivity::class.java).setup()) { lines += it }
    assertEquals(id to proof, call("getDurableDeviceId") to call("getColdPushProof"))
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeEnrollmentTest : PhoneNativeHarness() {
  @Test
  fun enrollmentWithTheCallControlServer() {
    val server = CallControlServer()
    val endpoint = server.start()
    // An empty account is refused as incomplete.
    assertEquals("error:OWNER_INCOMPLETE", call("bindVoiceOwner", "", "dev-1", endpoint))
    assertEquals("reset", call("bindVoiceOwner", "acct-1", "dev-1", endpoint))
    // The same owner with a scheme that differs only in case is kept.
    assertEquals("preserved", call("bindVoiceOwner", "acct-1", "dev-1", endpoint.replace("http:", "HTTP:")))
    // An enrollment made for another account than the bound one is refused.
    assertEquals("error:VOICE_CONNECT", call("registerVoice", server.enroll(endpoint, "acct-2", "dev-1")))
    // The first registration is refused once by the server and sent again 2 s later.
    fun registered() = server.state().getAsJsonArray("enrollments").map { it.asJsonObject }
      .filter { it["pushToken"]?.isJsonNull == false }.map { it["accountId"].asString + " " + it["pushToken"].asString + " " + it["platform"].asString }
    server.failNext("register-push", 503)
    assertEquals(null, call("registerVoice", server.enroll(endpoint, "acct-1", "dev-1")))
    // The first register request is recorded and has failed, so no push token is stored yet.
    until { server.state().getAsJsonArray("requests").size() == 1 }
    assertEquals(emptyList<String>(), registered())
    // 2.1 s passes the retry delay.
    run("""{"wait": 2100}""")
    until { registered().isNotEmpty() }
    // The stored enrollment holds the account, the shadow messaging token and the android
    // platform.
    assertEquals(listOf("acct-1 ${ShadowFirebaseMessaging.token} android"), registered())
    assertEquals(null, call("rotateVoiceToken", server.enroll(endpoint, "acct-1", "dev-1")))
    // Rotating the token adds a second enrollment that carries a token.
    until { registered().size == 2 }
    assertEquals(null, call("disconnectVoiceIfIdle"))
    // The registration is still held after the idle disconnect returns.
    assertEquals(true, (call("getVoiceState") as JSONObject).getBoolean("registered"))
    call("disconnectVoice")
    assertEquals(false, (call("getVoiceState") as JSONObject).getBoolean("registered"))
    // Plain http is for debuggable builds only.
    app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    assertTrue(call("bindVoiceOwner", "acct-1", "dev-1", endpoint).toString().startsWith("error:"))
    server.stop()
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativePushTest : PhoneNativeHarness() {
  @Test
  fun pushReadinessFollowsTheToken() {
    assertEquals(true, call("getPushAvailable"))
    // Push is available, but not ready before enrollment.
    assertEquals(false, call("getVoIPPushReady"))
    val (server, _) = enrolled()
    // Enrollment sent the shadow messaging token to the server.
    assertEquals(ShadowFirebaseMessaging.token, server.state().getAsJsonArray("enrollments")[0].asJsonObject["pushToken"].asString)
    assertEquals(true, call("getDurableVoIPPushReady"))
    run("""{"observe": "PhoneNative.onAlertPushState"}""", """{"token": "fcm-rotated"}""")
    // A rotated token is reported on onAlertPushState.
    assertEquals("fcm-rotated", events("onAlertPushState").last().getString("token"))
    // The rotated token reaches the server, and readiness returns afterwards.
    until { server.state().getAsJsonArray("enrollments")[0].asJsonObject["pushToken"].asString == "fcm-rotated" }
    until { call("getVoIPPushReady") == true }
    server.stop()
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeOwnerAlertTest : PhoneNativeHarness() {
  @Test
  fun ownerAlertsPostAndOpen() {
    val (server, _) = enrolled()
    run("""{"grant": "android.permission.POST_NOTIFICATIONS"}""")
    assertEquals("granted", (call("requestAlertPushPermission") as JSONObject).getString("permission"))
    val alert = """"title": "Transfer ready", "body": "Sign by Friday", "alertId": "a1", "ownerAccountId": "acct-1""""
    // The two pushes share one alert id and differ only in URL scheme, and only one notification
    // is posted.
    run("""{"push": {"url": "http://phone.example/call/c1", $alert}}""", """{"push": {"url": "https://phone.example/call/c1", $alert}}""")
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    assertEquals(listOf("Transfer ready"), posted.map { it.extras.getString("android.title") })
    // The owner taps it: the app comes back with the alert's intent.
    run("""{"observe": "PhoneNative.onOwnerAlertOpen"}""", """{"press": "Transfer ready", "button": "content"}""")
    val pending = events("onOwnerAlertOpen").single()
    // The open event carries the https URL.
    assertEquals("https://phone.example/call/c1", pending.getString("url"))
    // The pending alert equals the event's body.
    assertEquals(pending.toString(), call("getPendingOwnerAlert").toString())
    call("acknowledgeOwnerAlert", pending.getString("id"))
    // Once the alert is acknowledged, nothing is pending.
    assertNull(call("getPendingOwnerAlert"))
    // The enrollment id is 64 lowercase hex digits.
    assertTrue((call("getAlertPushState") as JSONObject).getString("enrollmentId").matches(Regex("[0-9a-f]{64}")))
    server.stop()
  }
}

@RunWith(RobolectricTestRunner::class)
class PhoneNativeVoicePreviewTest : PhoneNativeHarness() {
  /** [ms] of silence as a WAV file (8 kHz 16-bit mono PCM), in Base64 as JS hands it in. */
  private fun wav(ms: Int): String {
    // 8000 samples a second at 2 bytes each makes 16 bytes per ms, so 100 ms gives 1600 bytes.
    val data = 16 * ms
    // A 44-byte little-endian header: RIFF size 36 plus the data, a 16-byte fmt chunk, PCM format
    // 1, one channel, 8000 Hz, 16000 bytes a second, block align 2, 16 bits per sample.
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
      .putInt(8000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
    // The header is followed by zero samples and encoded without line breaks.
    return Base64.encodeToString(header.array() + ByteArray(data), Base64.NO_WRAP)
  }

  @Test
  fun voicePreviewPlaysAWav() {
    assertEquals(null, call("playVoicePreview", wav(100)))
    // Bytes that are not a WAV file are refused with INVALID_PREVIEW_AUDIO.
    assertEquals("error:INVALID_PREVIEW_AUDIO", call("playVoicePreview", Base64.encodeToString("not a wav file".toByteArray(), Base64.NO_WRAP)))
    // A long preview is stopped: its promise settles then.
    var played: Any? = "pending"
    script.expo.call("PhoneNative", "playVoicePreview", listOf(wav(10_000))) { value, _ -> played = value }
    run("""{"wait": 100}""")
    // The 10 s preview is still playing after 100 ms, so its promise has not settled.
    assertEquals("pending", played)
    assertEquals(null, call("stopVoicePreview"))
    // Stopping settles the playing preview's promise with null.
    assertEquals(null, played)
  }
}
