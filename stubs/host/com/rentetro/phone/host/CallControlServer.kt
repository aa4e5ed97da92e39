// Stand-in for the call-control server (see README) that PhoneNativeControl posts to: `POST {endpoint}/v1/voice/native`
// with a Bearer authorization, on 127.0.0.1. It keeps the enrollments, push tokens and calls it is told about and
// answers each action from that state.
package com.rentetro.phone.host

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The call-control server: [start] it, [enroll] a device, [addCall] calls, read [state]. */
class CallControlServer(private val mediaUrl: String = "ws://127.0.0.1:7880") {
  class Enrollment(val accountId: String, val deviceId: String, val expiresAt: Long) {
    var pushToken: String? = null
    var platform: String? = null
  }

  class Call(
    val callId: String, val generation: Long, val invitationId: String?, val accountId: String,
    val deviceId: String, val direction: String, val displayName: String, val displayHandle: String,
    val expiresAt: Long,
  ) {
    /** Call status, in the words `call-status` answers with: ringing, in-progress, completed, canceled, busy, no-answer, failed. */
    var status = "ringing"
    /** What became of the invitation: null while it rings, then claimed, declined or expired. */
    var invitation: String? = null
    var error: String? = null
    var participantIdentity: String? = null
    var deviceLeft = false
    var hangupConfirmed = false
    var endConfirmed = false
    val digits = StringBuilder()
    val actions = mutableListOf<String>()
    var revision = 0L
  }

  private val lock = Object()
  private val enrollments = mutableMapOf<String, Enrollment>()
  private val calls = mutableMapOf<String, Call>()
  private val requests = JsonArray()
  private val failures = mutableMapOf<String, MutableList<Int>>()
  private val random = SecureRandom()
  private val secret = ByteArray(32).also(random::nextBytes)
  private var server: HttpServer? = null
  private var callCount = 0

  /** Starts on a free port of 127.0.0.1; returns the endpoint that `bindVoiceOwner` takes. */
  fun start(): String {
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/v1/voice/native") { exchange -> exchange.use { answer(it) } }
    // Long polls hold a thread each.
    http.executor = Executors.newCachedThreadPool { Thread(it, "call-control").apply { isDaemon = true } }
    http.start()
    server = http
    return "http://127.0.0.1:${http.address.port}"
  }

  fun stop() {
    server?.stop(0)
    server = null
  }

  /** Enrolls a device and returns the enrollment token that `registerVoice` takes. */
  fun enroll(endpoint: String, accountId: String, deviceId: String, ttlMillis: Long = 3_600_000): String {
    val authorization = hex(ByteArray(32).also(random::nextBytes))
    val expiresAt = System.currentTimeMillis() + ttlMillis
    synchronized(lock) { enrollments[authorization] = Enrollment(accountId, deviceId, expiresAt) }
    return JsonObject().apply {
      addProperty("accountId", accountId)
      addProperty("deviceId", deviceId)
      addProperty("endpoint", endpoint)
      addProperty("authorization", authorization)
      addProperty("expiresAt", expiresAt)
    }.toString()
  }

  /** A call to (incoming) or from (outgoing) the device; returns its call id. */
  fun addCall(
    accountId: String, deviceId: String, displayName: String, displayHandle: String,
    direction: String = "incoming", ttlMillis: Long = 60_000,
  ): String = synchronized(lock) {
    val callId = "call${++callCount}"
    val invitationId = if (direction == "incoming") "inv$callCount" else null
    calls[callId] = Call(callId, 1, invitationId, accountId, deviceId, direction, displayName, displayHandle, System.currentTimeMillis() + ttlMillis)
    callId
  }

  /** The FCM data message that announces an incoming call to its device. */
  fun push(callId: String): Map<String, String> = synchronized(lock) {
    val call = calls.getValue(callId)
    mapOf(
      "type" to "phone.call", "callId" to call.callId, "invitationId" to call.invitationId.orEmpty(),
      "generation" to call.generation.toString(), "expiresAt" to call.expiresAt.toString(),
      "accountId" to call.accountId, "deviceId" to call.deviceId,
      "displayName" to call.displayName, "displayHandle" to call.displayHandle,
      "incomingCall" to JsonObject().apply { add("media", prewarm(call)) }.toString(),
    )
  }

  /** The room the device may join while its call rings, in the engine's media form. */
  private fun prewarm(call: Call) = JsonObject().apply {
    val grant = grant(call)
    val token = grant.getAsJsonObject("media").get("participantToken").asString
    addProperty("provider", "livekit")
    addProperty("url", mediaUrl)
    addProperty("room", room(call))
    addProperty("identity", grant.get("participantIdentity").asString)
    addProperty("token", token)
    addProperty("expiresAt", grant.get("expiresAt").asLong / 1_000)
  }

  /** The room connection of an outgoing call, as the app hands it to `provideVoiceMedia`. */
  fun connection(callId: String): JsonObject = synchronized(lock) { grant(calls.getValue(callId)) }

  /** The far end changes the call: answers (in-progress), hangs up (completed), fails (with [error]). */
  fun setStatus(callId: String, status: String, error: String? = null) = synchronized(lock) {
    val call = calls.getValue(callId)
    call.status = status
    call.error = error
    changed(call)
  }

  /** The next [count] requests for [action] fail with [status]. */
  fun failNext(action: String, status: Int, count: Int = 1) = synchronized(lock) {
    failures.getOrPut(action) { mutableListOf() }.addAll(List(count) { status })
  }

  /** Enrollments (with their push tokens), calls and the requests received, oldest first. */
  fun state(): JsonObject = synchronized(lock) {
    JsonObject().apply {
      add("enrollments", JsonArray().apply {
        enrollments.values.forEach { enrollment ->
          add(JsonObject().apply {
            addProperty("accountId", enrollment.accountId)
            addProperty("deviceId", enrollment.deviceId)
            addProperty("pushToken", enrollment.pushToken)
            addProperty("platform", enrollment.platform)
          })
        }
      })
      add("calls", JsonArray().apply { calls.values.forEach { add(status(it).apply { addProperty("digits", it.digits.toString()); add("actions", JsonArray().apply { it.actions.forEach(::add) }) }) } })
      add("requests", requests.deepCopy())
    }
  }

  private fun answer(exchange: HttpExchange) {
    val (code, body) = try {
      if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/v1/voice/native") 404 to error("notFound")
      else handle(exchange.requestHeaders.getFirst("Authorization"), JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject)
    } catch (failure: Exception) {
      400 to error("badRequest")
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun handle(authorization: String?, request: JsonObject): Pair<Int, JsonObject> {
    val action = request.text("action") ?: return 400 to error("actionMissing")
    synchronized(lock) {
      requests.add(JsonObject().apply { addProperty("action", action); addProperty("callId", request.text("callId")) })
      failures[action]?.let { queued -> if (queued.isNotEmpty()) return queued.removeAt(0) to error("injected") }
    }
    val enrollment = synchronized(lock) { enrollments[authorization?.removePrefix("Bearer ")] }
    if (enrollment == null || enrollment.expiresAt <= System.currentTimeMillis()) return 401 to error("unauthorized")
    if (action == "register-push") {
      val token = request.text("pushToken")?.takeIf { it.isNotBlank() } ?: return 400 to error("pushTokenMissing")
      synchronized(lock) {
        enrollment.pushToken = token
        enrollment.platform = request.text("platform")
      }
      return 200 to JsonObject().apply { addProperty("registered", true) }
    }
    val call = synchronized(lock) { calls[request.text("callId")] } ?: return 404 to error("callNotFound")
    if (call.accountId != enrollment.accountId || call.deviceId != enrollment.deviceId) return 403 to error("forbidden")
    // The device reports how a call ended ("end") by its call id alone.
    val generation = request.get("generation")?.asLong
    if (generation != call.generation && !(action == "end" && generation == null)) return 409 to error("generationMismatch")
    if (action == "call-status" && request.flag("waitForChange")) waitForChange(call)
    synchronized(lock) {
      expire(call)
      call.actions.add(action)
      val ended = call.status !in setOf("ringing", "in-progress")
      val ringing = call.status == "ringing" && call.invitation == null
      when (action) {
        "call-status" -> return 200 to status(call)
        "invitation-status" -> return 200 to status(call).apply {
          addProperty("ringing", ringing)
          addProperty("status", call.invitation ?: if (ringing) "ringing" else call.status)
        }
        "claim" -> {
          if (!ringing || call.direction != "incoming") return (if (ended) 410 else 409) to error("notRinging")
          call.invitation = "claimed"
          call.status = "in-progress"
          return 200 to grant(call).also { changed(call) }
        }
        "decline" -> {
          if (!ringing) return (if (ended) 410 else 409) to error("notRinging")
          call.invitation = "declined"
          call.status = "busy"
        }
        "hangup", "end", "leave" -> {
          if (action == "leave") {
            val identity = request.text("participantIdentity")
            if (identity != null && identity != call.participantIdentity) return 409 to error("notParticipant")
            call.deviceLeft = true
            call.participantIdentity = null
          }
          if (!ended) call.status = if (call.status == "ringing") "canceled" else "completed"
          if (action == "hangup") call.hangupConfirmed = true
          if (action == "end") call.endConfirmed = true
        }
        "dtmf" -> {
          val digits = (request.text("digits") ?: request.text("digit"))?.takeIf { it.matches(Regex("[0-9*#]{1,32}")) }
            ?: return 400 to error("digitsInvalid")
          if (call.status != "in-progress") return 409 to error("notConnected")
          call.digits.append(digits)
        }
        else -> return 400 to error("unknownAction")
      }
      changed(call)
      return 200 to status(call)
    }
  }

  /** A long poll: held until the call changes, at most five seconds. */
  private fun waitForChange(call: Call) = synchronized(lock) {
    val seen = call.revision
    val until = System.currentTimeMillis() + 5_000
    while (call.revision == seen && System.currentTimeMillis() < until) {
      expire(call)
      lock.wait(maxOf(1, minOf(250, until - System.currentTimeMillis())))
    }
  }

  /** An invitation nobody answered before it expired ends as no-answer. */
  private fun expire(call: Call) {
    if (call.status == "ringing" && call.invitation == null && System.currentTimeMillis() >= call.expiresAt) {
      call.invitation = "expired"
      call.status = "no-answer"
      changed(call)
    }
  }

  private fun changed(call: Call) {
    call.revision += 1
    lock.notifyAll()
  }

  private fun status(call: Call) = JsonObject().apply {
    addProperty("callId", call.callId)
    addProperty("generation", call.generation)
    addProperty("invitationId", call.invitationId)
    addProperty("status", call.status)
    addProperty("error", call.error)
    addProperty("participantIdentity", call.participantIdentity)
    addProperty("deviceLeft", call.deviceLeft)
    addProperty("hangupConfirmed", call.hangupConfirmed)
    addProperty("endConfirmed", call.endConfirmed)
  }

  /** Gives the device a participant identity in the call's room and a signed room grant. */
  private fun grant(call: Call): JsonObject {
    val identity = call.participantIdentity ?: "device-${call.deviceId}-${call.callId}".also { call.participantIdentity = it }
    val expiresAt = System.currentTimeMillis() + 3_600_000
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val payload = encoder.encodeToString(JsonObject().apply {
      addProperty("sub", identity)
      addProperty("exp", expiresAt / 1_000)
      add("video", JsonObject().apply { addProperty("room", room(call)); addProperty("roomJoin", true) })
    }.toString().toByteArray())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
    val signature = encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
    return JsonObject().apply {
      addProperty("callId", call.callId)
      addProperty("generation", call.generation)
      addProperty("invitationId", call.invitationId)
      addProperty("participantIdentity", identity)
      addProperty("direction", call.direction)
      addProperty("endOnServerFirst", true)
      addProperty("expiresAt", expiresAt)
      addProperty("displayName", call.displayName)
      addProperty("displayHandle", call.displayHandle)
      add("media", JsonObject().apply {
        addProperty("backend", "livekit")
        addProperty("serverUrl", mediaUrl)
        addProperty("participantToken", "$header.$payload.$signature")
      })
    }
  }

  private fun room(call: Call) = "room-${call.callId}"
  private fun error(code: String) = JsonObject().apply { addProperty("error", code) }
  private fun JsonObject.text(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
  private fun JsonObject.flag(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
