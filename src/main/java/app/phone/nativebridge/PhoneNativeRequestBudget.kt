/*
 * Bounds one call-control request by a deadline. Construction starts a daemon Timer that, after
 * timeoutMillis, sets expired and runs onExpired unless complete or close ran first. The shared
 * lock makes that check atomic, so onExpired never fires after completion. Callers read
 * remainingMillis per step, call complete on success and map caught errors through failure.
 */
package app.phone.nativebridge

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask

class PhoneNativeRequestBudget(
  private val timeoutMillis: Int,
  private val onExpired: () -> Unit
) : AutoCloseable {
  init {
    require(timeoutMillis > 0)
  }

  private val started = System.nanoTime()
  private val timer = Timer("PhoneNativeControlDeadline", true)
  private val lock = Any()
  private var completed = false

  @Volatile
  var expired: Boolean = false
    private set

  init {
    timer.schedule(
      object : TimerTask() {
        override fun run() {
          val shouldStop =
            synchronized(lock) {
              if (completed) {
                false
              } else {
                expired = true
                true
              }
            }
          if (shouldStop) runCatching(onExpired)
        }
      },
      timeoutMillis.toLong()
    )
  }

  fun remainingMillis(): Int {
    val remainingNanos = timeoutMillis * 1_000_000L - (System.nanoTime() - started)
    if (expired || remainingNanos <= 0L) {
      throw SocketTimeoutException("Call-control deadline exceeded.")
    }
    // Rounds up: 500,000 ns left gives 1, so a deadline that is still live never reports 0.
    return ((remainingNanos + 999_999L) / 1_000_000L).toInt()
  }

  fun complete() {
    synchronized(lock) {
      // Throws if the deadline has already passed, so a success that arrives too late still counts
      // as a timeout.
      remainingMillis()
      completed = true
      timer.cancel()
    }
  }

  fun failure(failure: Exception): Exception =
    if (expired && failure is IOException) {
      SocketTimeoutException("Call-control deadline exceeded.")
    } else {
      failure
    }

  override fun close() {
    synchronized(lock) {
      completed = true
      timer.cancel()
    }
  }
}
