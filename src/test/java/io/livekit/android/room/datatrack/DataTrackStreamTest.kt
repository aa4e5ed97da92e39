/*
 * Checks that DataTrackStream serves frames from a native stream to any number of flow collectors
 * through a single reader. FakeNativeStream counts next() calls and hands out what the test sends
 * on its channel, giving null once the channel is closed. runStream builds the stream on
 * runBlocking's own dispatcher and passes both objects to the test body.
 */
package io.livekit.android.room.datatrack

import io.livekit.uniffi.DataTrackStreamInterface
import io.livekit.uniffi.FfiDataTrackFrame
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTrackStreamTest {
  /** A native stream fed through a channel; it ends when the channel closes. */
  private class FakeNativeStream : DataTrackStreamInterface, AutoCloseable {
    val frames = Channel<FfiDataTrackFrame>()
    var reads = 0
    var closed = false

    override suspend fun next(): FfiDataTrackFrame? {
      reads++
      return frames.receiveCatching().getOrNull()
    }

    override fun close() {
      closed = true
    }
  }

  private fun runStream(test: suspend CoroutineScope.(FakeNativeStream, DataTrackStream) -> Unit) = runBlocking {
    val native = FakeNativeStream()
    // Reusing runBlocking's dispatcher keeps the stream's work and the test's coroutines on one
    // thread, so they interleave only at suspension points such as delay.
    test(native, DataTrackStream(native, coroutineContext[ContinuationInterceptor] as CoroutineDispatcher))
  }

  private suspend fun DataTrackStream.texts() = flow.toList().map { String(it.payload) }

  @Test
  fun oneReaderFeedsEveryCollectorInOrderUntilTheStreamEnds() = runStream { native, stream ->
    val collectors = List(2) { async { stream.texts() } }
    // Gives both collectors time to start before the first frame is sent.
    delay(50)
    for (text in listOf("a", "b", "c")) native.frames.send(FfiDataTrackFrame(text.toByteArray()))
    native.frames.close()
    collectors.forEach { assertEquals(listOf("a", "b", "c"), it.await()) }
    // Three frames plus the null that ends the stream make four reads, so the two collectors
    // shared one reader instead of each reading on its own.
    assertEquals(4, native.reads)
    assertEquals(emptyList<String>(), stream.texts())
    stream.close()
  }

  @Test
  fun closeEndsWaitingAndLaterCollectors() = runStream { native, stream ->
    val waiting = async { stream.texts() }
    delay(50)
    stream.close()
    assertEquals(emptyList<String>(), waiting.await())
    assertEquals(emptyList<String>(), stream.texts())
    assertTrue(native.closed)
  }
}
