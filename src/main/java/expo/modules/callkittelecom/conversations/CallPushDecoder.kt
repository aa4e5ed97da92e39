/*
 * Decodes push data into a call push or null, and may throw JSONException.
 */
package expo.modules.callkittelecom.conversations

import org.json.JSONException

public fun interface CallPushDecoder {
    @Throws(JSONException::class)
    public fun decode(data: Map<String, String>): DecodedCallPush?
}
