/*
 * Process-wide, thread-safe string-keyed tables of payload fetchers and session factories.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

internal object NativeMediaRegistry {
  val fetchers = ConcurrentHashMap<String, suspend (Map<String, Any?>) -> Map<String, Any?>>()
  val factories = ConcurrentHashMap<String, (Context) -> NativeMediaSession>()
}
