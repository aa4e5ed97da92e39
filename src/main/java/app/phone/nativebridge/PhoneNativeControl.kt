/*
 * Sends authenticated JSON call-control actions to the server's native voice endpoint over OkHttp
 * and reports per-request network timing to an optional listener. request validates the
 * credential, builds the body and the per-call timeouts, then hands off to controlRequest.
 * controlRequest runs at most two attempts under one overall deadline. controlResponse turns
 * OkHttp's asynchronous callback into a suspending result. Within a call, one AtomicBoolean
 * decides which of success, failure, deadline expiry or cancellation completes the coroutine, and
 * only the first of them counts.
 */
package app.phone.nativebridge

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Connection
import okhttp3.Handshake
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object PhoneNativeControl {
    @Volatile var timing: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Passing exactly this value as timeoutMillis keeps 16 s for connecting and the overall
     * deadline but shortens each read to 8 s.
     */
    const val LONG_READ_TIMEOUT_MILLIS = 16_000
    /**
     * Base client with no redirects, no automatic connection retries and a 20 s cap per call;
     * per-request clients are derived from it with newBuilder.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).callTimeout(20, TimeUnit.SECONDS).build()

    /**
     * Accepts only https, or http in debuggable builds, with a host and no user info, query or
     * fragment; anything else throws before canonicalization.
     */
    fun endpoint(context: Context, value: String): String {
        val uri = URI(value.trim())
        val debug = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && (!debug || scheme != "http")) throw IllegalStateException("Call control needs a secure API URL.")
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null) throw IllegalStateException("Invalid API URL.")
        return PhoneOwnerBinding.canonicalEndpoint(value)
    }

    suspend fun request(
        record: PhoneDeviceEnrollmentStore.Record, action: String, fields: Map<String, Any?> = emptyMap(),
        onResponse: ((JsonObject) -> Unit)? = null, timeoutMillis: Int? = null,
    ): JsonObject {
        val started = System.nanoTime()
        val wall = System.currentTimeMillis()
        val clientRequestId = UUID.randomUUID().toString()
        // Checked before any network work, so a missing credential fails without a request.
        if (!record.hasCredential) throw IllegalStateException("Open Phone to renew calling on this device.")
        val body = JsonObject().apply {
            addProperty("action", action)
            addProperty("clientRequestId", clientRequestId)
            // Null values are dropped; a value that is not a String, Number or Boolean throws
            // before anything is sent.
            fields.forEach { (key, value) ->
                when (value) {
                    null -> Unit
                    is String -> addProperty(key, value)
                    is Number -> addProperty(key, value)
                    is Boolean -> addProperty(key, value)
                    else -> throw IllegalStateException("Unsupported call-control value.")
                }
            }
        }.toString().toRequestBody("application/json".toMediaType())
        // Example: null gives 15 s reads and a 10 s connect timeout with no overall deadline; 5000
        // gives 5 s for both and a 5 s deadline; 16000 gives 8 s reads.
        val readTimeout = when (timeoutMillis) {
            null -> 15_000
            LONG_READ_TIMEOUT_MILLIS -> 8_000
            else -> timeoutMillis
        }
        val callClient = client.newBuilder()
            .connectTimeout((timeoutMillis ?: 10_000).toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url("${record.endpoint.trimEnd('/')}/v1/voice/native")
            .header("Authorization", "Bearer ${record.authorization}")
            .header("X-Phone-Request-ID", clientRequestId)
            .post(body).build()
        // The deadline counts from the start of this method, so the time spent building the
        // request is deducted before the first attempt.
        val remaining = timeoutMillis?.let { it - ((System.nanoTime() - started) / 1_000_000).toInt() }
        if (remaining != null && remaining <= 0) throw SocketTimeoutException("Call-control deadline exceeded.")
        // Each attempt gets its own timing listener.
        return callClient.controlRequest(request, remaining, action, onResponse) { Trace(action, clientRequestId, started, wall) }
    }

    /** The system answered the call [callId]: its timing is told to the listener. */
    fun answered(callId: String) {
        // Swallows any listener failure, so reporting never affects the call itself.
        runCatching { timing?.invoke(mapOf("sid" to callId, "stage" to "systemCallConnected")) }
    }

    /**
     * Tells the server how the call [callId] ended on this device. A failure is left to the
     * server's own status: the end already happened here.
     */
    suspend fun ended(
        record: PhoneDeviceEnrollmentStore.Record, callId: String,
        outcome: PhoneNativeControlOutcome, timeoutMillis: Int,
    ) {
        // Reported before the request, so the stage is recorded even when the request later fails
        // or times out.
        runCatching { timing?.invoke(mapOf("sid" to callId, "stage" to "endRequested")) }
        runCatching { request(record, "end", mapOf("callId" to callId, "outcome" to outcome.wire), timeoutMillis = timeoutMillis) }
    }

    /**
     * Event listener for a single attempt: it records phase durations in milliseconds and
     * publishes one timing record when the call ends or fails.
     */
    private class Trace(
        val action: String, val id: String,
        val started: Long, val wall: Long,
    ) : PhoneNativeRequestAttempt() {
        private var dnsStart = 0L; private var connectStart = 0L; private var tlsStart = 0L
        private var dns = 0L; private var connect = 0L; private var tls = 0L
        private var sent = 0L; private var headers = 0L
        /**
         * connected is set only when a new connection starts, while acquired is set on any
         * acquisition; acquired without connected means a pooled connection was reused.
         */
        private var connected = false; private var acquired = false
        private fun elapsed(from: Long) = (System.nanoTime() - from) / 1_000_000

        override fun dnsStart(call: Call, domainName: String) { dnsStart = System.nanoTime() }
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) { dns = elapsed(dnsStart) }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { connected = true; connectStart = System.nanoTime() }
        override fun secureConnectStart(call: Call) { tlsStart = System.nanoTime() }
        override fun secureConnectEnd(call: Call, handshake: Handshake?) { tls = elapsed(tlsStart) }
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) { connect = elapsed(connectStart) }
        /**
         * Keeps the base attempt's handling of this event before marking acquisition.
         */
        override fun connectionAcquired(call: Call, connection: Connection) { super.connectionAcquired(call, connection); acquired = true }
        /**
         * Measured from the request's start in request, not from the connection, so this includes
         * any earlier attempt and the DNS, connect and TLS time.
         */
        override fun requestBodyEnd(call: Call, byteCount: Long) { sent = elapsed(started) }
        override fun responseHeadersStart(call: Call) { headers = elapsed(started) }
        override fun callEnd(call: Call) { publish("returned") }
        override fun callFailed(call: Call, ioe: IOException) { publish("failed") }
        private fun publish(outcome: String) {
            // Only these actions publish timing; any other action ends silently.
            if (action !in setOf("claim", "end", "hangup", "leave", "invitation-status", "call-status")) return
            runCatching { PhoneNativeControl.timing?.invoke(mapOf("state" to "nativeControlTiming", "operation" to action,
                "requestId" to id, "startedAtMs" to wall, "durationMs" to elapsed(started),
                "dnsMs" to dns, "connectMs" to connect, "tlsMs" to tls, "sentAfterMs" to sent,
                "headersAfterMs" to headers, "connectionReused" to (acquired && !connected), "outcome" to outcome)) }
        }
    }
}

/**
 * Runs the request at most twice. A retry happens only after an IOException other than a timeout,
 * and only when the first attempt's writeStarted flag is false.
 */
suspend fun OkHttpClient.controlRequest(
    request: Request,
    timeoutMillis: Int?,
    action: String,
    onResponse: ((JsonObject) -> Unit)? = null,
    attemptFactory: () -> PhoneNativeRequestAttempt = { PhoneNativeRequestAttempt() },
): JsonObject {
    val startedAtNanos = System.nanoTime()
    var retried = false
    while (true) {
        // Each attempt gets what is left of the overall deadline. Example: with 5000 ms and a
        // first attempt failing after 1200 ms, the retry gets 3800 ms.
        val attempt = timeoutMillis?.let { maximum ->
            val elapsedMillis = ((System.nanoTime() - startedAtNanos) / 1_000_000L).toInt()
            val remaining = maximum - elapsedMillis
            if (remaining <= 0) {
                throw SocketTimeoutException("Call-control deadline exceeded.")
            }
            remaining
        }
        // A fresh listener for each attempt keeps the timings of a failed first attempt out of the
        // retry's record.
        val attemptEvents = attemptFactory()
        try {
            val client = newBuilder()
                .eventListener(attemptEvents)
                .build()
            return client.newCall(request).controlResponse(
                timeoutMillis = attempt,
                action = action,
                onResponse = onResponse,
            )
        } catch (exception: IOException) {
            // A timeout means the deadline is spent, so it is never retried.
            if (exception is SocketTimeoutException) {
                throw exception
            }
            attemptEvents.discard(this)
            // Non-IO failures such as PhoneNativeControlFailure or JSON errors never reach this
            // catch, so they are never retried.
            if (!retried && !attemptEvents.writeStarted) {
                retried = true
                continue
            }
            throw exception
        }
    }
}

suspend fun Call.controlResponse(
    timeoutMillis: Int?,
    action: String,
    onResponse: ((JsonObject) -> Unit)? = null,
): JsonObject {
    // Declared outside the coroutine so that finally can close the budget whether the call
    // succeeds, fails or is cancelled.
    var budget: PhoneNativeRequestBudget? = null
    try {
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            // Serializes cancellation against result delivery. If cancellation takes the lock
            // first, completed is already true and resume is skipped.
            val receiptLock = Any()
            // When the deadline passes, the budget cancels the HTTP call and fails the coroutine
            // with a timeout, unless a result already won.
            budget = timeoutMillis?.let { maximum ->
                PhoneNativeRequestBudget(maximum) {
                    cancel()
                    completed.fail(continuation, SocketTimeoutException("Call-control deadline exceeded."))
                }
            }
            continuation.invokeOnCancellation {
                synchronized(receiptLock) {
                    completed.set(true)
                    cancel()
                }
            }
            enqueue(
                object : Callback {
                    override fun onFailure(call: Call, exception: IOException) {
                        // When a budget exists, it chooses the exception to report in place of the
                        // raw one.
                        completed.fail(continuation, budget?.failure(exception) ?: exception)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { completedResponse ->
                                if (!completedResponse.isSuccessful) {
                                    throw PhoneNativeControlFailure(
                                        completedResponse.code,
                                        when {
                                            // Checked first, so a dtmf 404 gets the keypad message
                                            // while a 404 for any other action means the call is
                                            // gone; a 500 falls through to the generic message.
                                            action == "dtmf" && completedResponse.code in setOf(400, 404, 409) ->
                                                "The keypad needs one selected phone participant."
                                            completedResponse.code in setOf(401, 403) -> "Open Phone to renew calling on this device."
                                            completedResponse.code in setOf(404, 409, 410) -> "The call is no longer available."
                                            else -> "Phone could not confirm the call action."
                                        },
                                    )
                                }
                                val body = checkNotNull(completedResponse.body)
                                val bytes = body.byteStream().use { input ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(4096)
                                    while (true) {
                                        // Lets the budget check its deadline before each read.
                                        budget?.remainingMillis()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        // Caps the body at 65,536 bytes. Example: 65,000 bytes
                                        // buffered plus a 4096-byte read throws, and the catch
                                        // below turns that into a failure.
                                        if (output.size() + read > 65_536) {
                                            error("Call-control response is too large.")
                                        }
                                        output.write(buffer, 0, read)
                                    }
                                    output.toByteArray()
                                }
                                synchronized(receiptLock) {
                                    // Stops the deadline before parsing, so a slow listener or
                                    // parse cannot trigger a timeout after the body has arrived.
                                    budget?.complete()
                                    // An empty body yields an empty object; JSON that is not an
                                    // object throws and fails the call.
                                    val payload = if (bytes.isEmpty()) JsonObject() else {
                                        JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                                    }
                                    // Runs on the OkHttp callback thread before the coroutine
                                    // resumes. If it throws, the catch below fails the call
                                    // instead.
                                    onResponse?.invoke(payload)
                                    if (completed.compareAndSet(false, true)) continuation.resume(payload)
                                }
                            }
                        } catch (exception: Exception) {
                            // Every failure here, including HTTP status errors, goes through the
                            // same first-wins check.
                            completed.fail(continuation, budget?.failure(exception) ?: exception)
                        }
                    }
                },
            )
        }
    } finally {
        budget?.close()
    }
}

/**
 * Resumes with the failure only if nothing has completed the call yet; later failures are dropped.
 */
private fun AtomicBoolean.fail(
    continuation: CancellableContinuation<JsonObject>,
    failure: Exception,
) {
    if (compareAndSet(false, true)) continuation.resumeWithException(failure)
}
