// Stand-in for LiveKit's CloseableCoroutineScope (see README): the served LiveKit is not on the
// class path.
package io.livekit.android.util

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** A scope that closing cancels. */
class CloseableCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
  override val coroutineContext: CoroutineContext = context

  override fun close() {
    coroutineContext.cancel()
  }
}
