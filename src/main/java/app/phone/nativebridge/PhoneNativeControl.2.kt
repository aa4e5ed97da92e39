package app.phone.nativebridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends a call-control request under one deadline shared by all attempts. It retries at most once,
 * and only if the failed attempt never began writing headers, so the server never sees the action
 * twice.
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
        // Each attempt gets what is left of the deadline: with 5000 ms and 1200 ms spent, the
        // retry gets 3800 ms.
        val attempt = timeoutMillis?.let { maximum ->
            val elapsedMillis = ((System.nanoTime() - startedAtNanos) / 1_000_000L).toInt()
            val remaining = maximum - elapsedMillis
            if (remaining <= 0) {
                throw SocketTimeoutException("Call-control deadline exceeded.")
            }
            remaining
        }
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
            // Drops the failed connection and idle pooled ones so a retry opens a fresh
            // connection.
            attemptEvents.discard(this)
            if (!retried && !attemptEvents.writeStarted) {
                retried = true
                continue
            }
            throw exception
        }
    }
}

/**
 * Resolves with the JSON object body. Whichever of success, failure, deadline or cancellation
 * comes first wins, and later outcomes are dropped.
 */
suspend fun Call.controlResponse(
    timeoutMillis: Int?,
    action: String,
    onResponse: ((JsonObject) -> Unit)? = null,
): JsonObject {
    var budget: PhoneNativeRequestBudget? = null
    try {
        return suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val receiptLock = Any()
            budget = timeoutMillis?.let { maximum ->
                PhoneNativeRequestBudget(maximum) {
                    cancel()
                    completed.fail(continuation, SocketTimeoutException("Call-control deadline exceeded."))
                }
            }
            continuation.invokeOnCancellation {
                // Holding the lock makes cancellation wait for a response delivery that is already
                // in progress.
                synchronized(receiptLock) {
                    completed.set(true)
                    cancel()
                }
            }
            enqueue(
                object : Callback {
                    override fun onFailure(call: Call, exception: IOException) {
                        completed.fail(continuation, budget?.failure(exception) ?: exception)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { completedResponse ->
                                if (!completedResponse.isSuccessful) {
                                    throw PhoneNativeControlFailure(
                                        completedResponse.code,
                                        when {
                                            // Checked before the general 404 and 409 case so
                                            // keypad failures get their own message.
                                            action == "dtmf" && completedResponse.code in setOf(400, 404, 409) ->
                                                "The keypad needs one selected phone participant."
                                            completedResponse.code in setOf(401, 403) -> "Open Phone to renew calling on this device."
                                            completedResponse.code in setOf(404, 409, 410) -> "The call is no longer available."
                                            else -> "Phone could not confirm the call action."
                                        },
                                    )
                                }
                                val body = checkNotNull(completedResponse.body)
                                val point = body.byteStream().use { input ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(4096)
                                    while (true) {
                                        // Lets the budget check its deadline before each read.
                                        budget?.remainingMillis()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        // Caps the body at 65,536 bytes, and exactly that size is
                                        // accepted.
                                        if (output.size() + read > 65_536) {
                                            error("Call-control response is too large.")
                                        }
                                        output.write(buffer, 0, read)
                                    }
                                    output.toByteArray()
                                }
                                synchronized(receiptLock) {
                                    budget?.complete()
                                    // An empty body resolves to an empty object. A JSON body that
                                    // is not an object throws and fails the call.
                                    val payload = if (point.isEmpty()) JsonObject() else {
                                        JsonParser.parseString(String(point, Charsets.UTF_8)).asJsonObject
                                    }
                                    onResponse?.invoke(payload)
                                    if (completed.compareAndSet(false, true)) continuation.resume(payload)
                                }
                            }
                        } catch (exception: Exception) {
                            completed.fail(continuation, budget?.failure(exception) ?: exception)
                        }
                    }
                },
            )
        }
    } finally {
        // Runs on every exit, including cancellation and timeout.
        budget?.close()
    }
}

private fun AtomicBoolean.fail(
    continuation: CancellableContinuation<JsonObject>,
    failure: Exception,
) {
    if (compareAndSet(false, true)) continuation.resumeWithException(failure)
}
