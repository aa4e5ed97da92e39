/*
 * Looks up a registered credential fetcher by the source's name field and runs it on the
 * controller's payload to produce the credentials map.
 */
package expo.modules.callkittelecom.conversations

import org.json.JSONObject

internal class ResolveCredentials(
  private val source: JSONObject?,
  private val controller: NativeMediaController
) {
  suspend fun resolve(): Map<String, Any?> {
    // A null source and a name with no registered fetcher both end in the same exception.
    val fetcher = source?.optString("name")?.let { NativeMediaRegistry.fetchers[it] }
      ?: throw IllegalStateException("Native credentials unavailable")
    return fetcher.invoke(controller.payload)
  }
}
