package app.phone.nativebridge

import com.google.gson.JsonObject

/** Requests the call status, waiting on the server for the next change. */
internal class CallStatusWait(private val leg: PhoneV2Calls.Leg) : suspend () -> JsonObject {
  /**
   * The 16-second timeout lets the server hold the request open until the status changes.
   */
  override suspend fun invoke(): JsonObject =
    PhoneNativeControl.request(
      leg.control,
      "call-status",
      leg.fields() + mapOf("waitForChange" to true),
      timeoutMillis = PhoneNativeControl.LONG_READ_TIMEOUT_MILLIS,
    )
}
