/*
 * Retries removal of a disconnected call through a caller-supplied request until it succeeds or
 * the overall deadline passes, and keeps the attempt count, last error code and removal flag.
 * start launches one shared loop that alternates attempts with backoff waits. retryNow cuts a wait
 * short through the conflated channel. Once start has run, reconcile either nudges the live loop
 * or, after the loop has ended, makes one extra attempt, at most once per ten seconds.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Drives bounded removal of a disconnected core call and retains completion status. */
class CoreCallDisconnect(
  private val scope: CoroutineScope,
  private val deadlineMillis: Long = PLATFORM_REMOVAL_DEADLINE_MILLIS,
  private val reconcileTimeoutMillis: Long = 5_000L,
  private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
  private var completion: kotlinx.coroutines.Deferred<CoreDisconnectOutcome>? = null
  // Conflated, so repeated retryNow calls collapse into a single pending wake-up.
  private val retry = Channel<Unit>(Channel.CONFLATED)
  private var request: (suspend () -> CallControlResult)? = null
  private var reconciliation: kotlinx.coroutines.Deferred<Boolean>? = null
  private var lastReconcileAt: Long? = null
  var attempts: Int = 0
    private set
  var lastErrorCode: Int = CallException.ERROR_UNKNOWN
    private set
  var removed: Boolean = false
    private set

  val started: Boolean
    get() = completion != null

  val pending: Boolean
    get() = completion?.isCompleted == false

  suspend fun awaitCompletion() {
    completion?.await()
  }

  fun retryNow() {
    if (pending) retry.trySend(Unit)
  }

  fun start(request: suspend () -> CallControlResult): kotlinx.coroutines.Deferred<CoreDisconnectOutcome> {
    // Repeat calls return the first task and keep the first request.
    completion?.let { return it }
    this.request = request
    val task = scope.async(start = CoroutineStart.LAZY) {
      withTimeoutOrNull(deadlineMillis) {
        var removed = attempt()
        while (!removed) {
          // attempts has already been incremented, so after the first failure it is 1 and the wait
          // lasts up to 100 ms, unless a retry signal ends it early.
          withTimeoutOrNull(coreRemovalBackoffMillis(attempts)) { retry.receive() }
          removed = attempt()
        }
        CoreDisconnectOutcome.REMOVED
      } ?: CoreDisconnectOutcome.DEADLINE_EXPIRED
    }
    // Assigned before starting, so pending is true while the loop runs and retryNow can reach it.
    completion = task
    task.start()
    return task
  }

  suspend fun remove(request: suspend () -> CallControlResult): CoreDisconnectOutcome =
    start(request).await()

  suspend fun reconcile(): Boolean {
    if (removed) return true
    if (!started) return false
    reconciliation?.let { active ->
      if (active.isCompleted) reconciliation = null else return active.await()
    }

    // A call within ten seconds of the previous one returns false without trying.
    lastReconcileAt?.let { last ->
      if (nowMillis() - last < 10_000L) return false
    }
    lastReconcileAt = nowMillis()

    val task = scope.async(start = CoroutineStart.LAZY) {
      withTimeoutOrNull(reconcileTimeoutMillis) {
        if (!pending) {
          // After the loop has ended, for example when the deadline expired, a single direct
          // attempt is made.
          attempt()
        } else {
          retryNow()
          completion!!.await() == CoreDisconnectOutcome.REMOVED
        }
      } ?: false
    }
    reconciliation = task
    task.start()
    return task.await()
  }

  private suspend fun attempt(): Boolean {
    if (removed) return true
    val callControlResult = runCatching {
      attempts += 1
      checkNotNull(request).invoke()
    }
      .onFailure {
        // Rethrows only if this coroutine is itself cancelled; otherwise the cancellation counts
        // as an ordinary failed attempt.
        if (it is CancellationException) {
          coroutineContext.ensureActive()
        }
      }
      .getOrElse { error ->
        if (error is CallException) {
          CallControlResult.Error(error.code)
        } else if (error is Exception) {
          // lastErrorCode then becomes ERROR_UNKNOWN.
          null
        } else {
          throw error
        }
      }
    // Success, or an error code of 3, counts as removed.
    removed = callControlResult is CallControlResult.Success ||
      (callControlResult is CallControlResult.Error &&
        callControlResult.errorCode == 3)
    if (!removed) lastErrorCode = (callControlResult as? CallControlResult.Error)?.errorCode
      ?: CallException.ERROR_UNKNOWN
    return removed
  }
}
