/*
 * Runs the native media side of one call: it builds a media session, resolves credentials,
 * prewarms it, answers, mutes, pauses, resumes, plays tones and finally releases it. Almost all
 * work runs as coroutines in `operations`, which sits on a single-parallelism IO dispatcher under
 * the `lifetime` job, so cancelling the caller's scope or calling `close` stops it. The `held`,
 * `activated`, `activating`, `closed` and `desiredMuted` flags are shared between entry points and
 * decide whether a request reaches the session or only records intent. The actual work is handed
 * to helper classes through the private one-line methods at the end.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

// ─────────────────────────── Controller ───────────────────────────

/** Per-call native media lifecycle. */
internal class NativeMediaController(
  internal val context: Context,
  internal val payload: Map<String, Any?>,
  internal val policy: JSONObject,
  internal val scope: CoroutineScope,
  internal val failed: () -> Unit,
  internal val connected: () -> Unit,
  internal val disconnected: (NativeMediaDisconnection) -> Unit = { failed() },
  internal val connectionChanged: (NativeMediaConnection) -> Unit = {},
) : NativeMediaControl {
  // This is true once `prewarm`, `prewarmForAnswer` or `answered` has started work; `pause` clears
  // `answerJob`, so only `preparation` keeps it true after that.
  override val hasSession get() = preparation != null || answerJob != null
  // Parallelism of one means at most one task from `operations` runs at a time, even though it
  // runs on IO threads.
  private val dispatcher = Dispatchers.IO.limitedParallelism(1)
  // This is a child of the caller scope's job, so cancelling that scope cancels it. Because it is
  // a supervisor, a failing child does not cancel its siblings.
  internal val lifetime = SupervisorJob(scope.coroutineContext[Job])
  internal val operations = CoroutineScope(lifetime + dispatcher)
  // Held for the whole of `prepare`, so concurrent calls cannot each create a session or overlap
  // credential resolution.
  internal val serial = Mutex()
  @Volatile internal var preparation: Deferred<Unit>? = null
  internal var session: NativeMediaSession? = null
  @Volatile private var answerJob: Job? = null
  private var unmuteJob: Job? = null
  private val toneJobs = ConcurrentHashMap.newKeySet<Job>()
  private var resumeJob: Job? = null
  @Volatile internal var desiredMuted = false
  @Volatile internal var held = false
  @Volatile internal var preparingAnswer = false
  @Volatile internal var activating = false
  @Volatile internal var activated = false
  @Volatile private var prewarmFailureReported = false
  @Volatile internal var closed = false
  // `closing` lets only the first `close` call proceed; `closed` is the volatile flag the other
  // methods check.
  private val closing = AtomicBoolean()
  private val releaseCompleted = CompletableDeferred<Unit>()
  @Volatile private var answerFailureReason: NativeAnswerFailureReason? = null
  @Volatile internal var diagnostic: (NativeMediaDiagnostic) -> Unit = {}
  internal var retried = false

  init {
    // This also fires when `close` cancels `lifetime`, but that nested call returns at once
    // because `closing` is already set.
    lifetime.invokeOnCompletion { close("cancelled") }
  }

  override fun isPrewarmed(): Boolean {
    val current = preparation ?: return false
    // A failed or cancelled preparation reports false. A missing session counts as prepared here.
    return current.isCompleted && !current.isCancelled && (session?.isPrepared != false)
  }

  override fun setDiagnosticListener(listener: (NativeMediaDiagnostic) -> Unit) { diagnostic = listener }

  internal suspend fun prepare(afterAnswer: Boolean = false) {
    serial.withLock {
      // Checked again after taking the lock, because the call may be cancelled or the controller
      // closed while it waits.
      coroutineContext.ensureActive()
      check(!closed)
      if (session == null) {
        val mediaType = policy.optString("media", "webrtc")
        // A registered factory wins over the built-in session. The built-in path needs
        // `serverCallId` and throws "Invalid media invitation" without it.
        session = NativeMediaRegistry.factories[mediaType]?.invoke(context)
          ?: BuiltInMedia.session(context, mediaType, payload["serverCallId"] as? String
            ?: error("Invalid media invitation"))
      }
      // Listeners are registered again on every `prepare`. Callbacks hop to the main thread
      // through `operations`, so their bodies do not run once `lifetime` is cancelled.
      session?.setFailureListener { operations.launch(Dispatchers.Main.immediate) { onSessionFailure() } }
      session?.setDisconnectListener { reason -> operations.launch(Dispatchers.Main.immediate) { onSessionDisconnect(reason) } }
      session?.setConnectionListener { connection -> operations.launch(Dispatchers.Main.immediate) { onConnectionChanged(connection) } }
      session?.setAnswerFailureReasonListener { reason -> answerFailureReason = reason }
      session?.setPreparationFailureListener { failure ->
        prewarmFailureReported = true
        operations.launch(Dispatchers.Main.immediate) { reportPrewarmFailure(failure) }
      }
      coroutineContext.ensureActive()
      check(!closed)
      var prepared = payload
      val callId = payload["serverCallId"] as? String
      val media = payload["media"] as? Map<*, *>
      @Suppress("UNCHECKED_CAST")
      val mediaMap = media as? Map<String, Any?>
      val credentialsAvailable =
        ((mediaMap?.get("expiresAt") as? Number)?.toLong() ?: 0L) > System.currentTimeMillis() / 1_000L
      val expiredLiveKitCredentials =
        policy.optString("media", "webrtc") == "livekit" && mediaMap?.get("provider") == "livekit"
      val builtInWebRtcCredentials = policy.optString("media", "webrtc") == "webrtc" &&
        NativeMediaRegistry.factories.containsKey("webrtc") &&
        policy.opt("credentials") !is JSONObject && policy.opt("fallback") !is JSONObject
      if (callId != null) NativeMediaSignals.emit(callId, NativeMediaStage.CREDENTIALS_STARTED)
      // Credentials are resolved unless built-in WebRTC handles them or the invitation already carries unexpired LiveKit media.
      if (!builtInWebRtcCredentials && (policy.opt("credentials") is JSONObject || !credentialsAvailable || !expiredLiveKitCredentials)) {
        val source = policy.optJSONObject("credentials") ?: policy.optJSONObject("fallback")
        // Only the `media` entry of a copy of the payload is replaced, and resolution must finish
        // within 3000 ms. An explicit `credentials` source is preferred over `fallback`.
        prepared = payload + ("media" to withNativeMediaDeadline(3000) { resolveCredentials(source) })
      }
      if (callId != null) NativeMediaSignals.emit(callId, NativeMediaStage.CREDENTIALS_RESOLVED)
      coroutineContext.ensureActive()
      check(!closed)
      val current = session ?: error("Native media adapter unavailable")
      // The answer-specific path is taken only when the session type supports it; otherwise an
      // answer-time prepare falls back to a plain prewarm.
      if (afterAnswer && current is NativeAnsweredMediaPreparation) {
        current.prepareForAnswer(prepared)
      } else {
        current.prewarm(prepared)
      }
    }
  }

  override fun prewarm() {
    check(!closed)
    if (!policy.optBoolean("prewarm", true)) return
    // The deadlines element is placed in the context so that the catch block can later ask whether
    // the failure was one of its timeouts.
    preparation = operations.async(NativeMediaDeadlines()) {
      val callId = payload["serverCallId"] as? String
      callId?.let { NativeMediaSignals.emit(it, NativeMediaStage.PREWARM_STARTED) }
      try {
        withNativeMediaDeadline(8_000) {
          runPrewarm()
        }
      } catch (cause: Exception) {
        coroutineContext.ensureActive()
        // Plain cancellation is rethrown silently, but a timeout, which is also a
        // CancellationException, goes on to be reported.
        if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
        if (prewarmFailureReported) throw cause
        val stage = if (coroutineContext[NativeMediaDeadlines.Key]?.timeoutMs(cause) != null)
          // A deadline timeout is reported as DEADLINE. Otherwise the session's own stage is used,
          // and CONNECT if there is no session.
          NativePrewarmStage.DEADLINE else session?.prewarmStage ?: NativePrewarmStage.CONNECT
        // Anonymous classes have an empty simple name, so the full class name is used instead.
        val failure = NativePrewarmFailure(stage, cause::class.java.simpleName.ifEmpty { cause::class.java.name })
        callId?.let { NativeMediaSignals.emit(it, NativeMediaStage.PREWARM_FAILED, prewarmFailure = failure) }
        withContext(Dispatchers.Main) { notifyPrewarmFailed(failure) }
        // Rethrowing makes `preparation` complete exceptionally, which makes `isPrewarmed` return
        // false.
        throw cause
      }
    }
  }

  override fun prewarmForAnswer(previous: NativeMediaControl?) {
    check(!closed)
    preparingAnswer = true
    // The earlier control is closed only after `preparingAnswer` is set on this one.
    previous?.close("replaced")
    preparation = operations.async(NativeMediaDeadlines()) {
      (payload["serverCallId"] as? String)?.let { NativeMediaSignals.emit(it, NativeMediaStage.PREWARM_STARTED) }
      withNativeMediaDeadline(8_000) { runPrewarmForAnswer(previous) }
    }
  }

  override fun answered(audioReady: suspend () -> Unit) {
    // This runs at most once until `answerJob` is cleared again by `pause` or by `resume` before
    // activation.
    if (answerJob == null && !closed) {
      preparingAnswer = true
      answerJob = operations.launch(NativeMediaDeadlines()) {
        // A mutable holder lets `prepareAnswer` advance the stage, so the catch block can report
        // where the failure happened.
        val stage = Ref.ObjectRef<NativeAnswerStage>().apply { element = NativeAnswerStage.PREPARE }
        try {
          withNativeMediaDeadline(5_000) {
            prepareAnswer(stage, audioReady)
          }
          withContext(Dispatchers.Main) { notifyAnswered() }
        } catch (cause: Exception) {
          // No failure is reported when the job was cancelled, the controller is closed or the
          // call is on hold, because `pause` itself cancels this job.
          if (isActive && !closed && !held) {
            val failure = NativeAnswerFailure(
              stage.element,
              cause is TimeoutCancellationException,
              coroutineContext[NativeMediaDeadlines.Key]?.timeoutMs(cause),
              if (cause is NativePrejoinRetirementFailure) NativeAnswerFailureReason.PREJOIN_CLOSE_FAILED else answerFailureReason,
            )
            (payload["serverCallId"] as? String)?.let { callId ->
              val data = buildMap {
                put("phase", stage.element.phase)
                // The timeout is encoded as 1L or 0L, not as a boolean.
                put("timeout", if (failure.timedOut) 1L else 0L)
                failure.timeoutMs?.let { put("timeoutMs", it) }
              }
              NativeMediaSignals.emit(
                callId,
                NativeMediaStage.ANSWER_FAILED,
                data,
                reason = failure.reason?.nativeValue,
              )
            }
            withContext(Dispatchers.Main) { notifyAnswerFailed(failure) }
          }
        }
      }
    }
  }

  override suspend fun mute() {
    check(!closed)
    setDesiredMuted(true)
    // Before activation only the desired state is stored.
    if (!activated) return
    // Running tones are cancelled so they do not overlap with the mute.
    for (job in toneJobs) job.cancel()
    val callId = payload["serverCallId"] as? String
    val operation = operations.async(NativeMuteTrace(callId.orEmpty())) {
      withTimeout(1_000) { muteSession() }
    }
    // The work runs in `operations` and not in the caller's scope, so it is cancelled explicitly
    // if the caller stops waiting.
    try { operation.await() } finally { operation.cancel() }
  }

  override fun setDesiredMuted(muted: Boolean) {
    check(!closed)
    desiredMuted = muted
    unmuteJob?.cancel()
  }

  override suspend fun playTones(digits: String) {
    val plan = NativeDtmfDigit.parse(digits)
    // Digits are parsed first, so bad input fails in `parse` before the state check is made.
    if (closed || !activated || held) throw IllegalStateException("invalid_arguments")
    // A lazy start lets the job join `toneJobs` before it runs, so `mute` or `pause` can always
    // cancel it.
    val operation = operations.async(start = CoroutineStart.LAZY) {
      withTimeout(3_000) { playToneSequence(plan) }
    }
    toneJobs += operation
    operation.start()
    try { operation.await() } finally { toneJobs -= operation; operation.cancel() }
  }

  override fun clearMute() { setDesiredMuted(false) }

  override suspend fun pause() {
    check(!closed)
    held = true
    // Putting the call on hold cancels the answer, unmute, resume and tone work.
    answerJob?.cancel()
    answerJob = null
    unmuteJob?.cancel()
    resumeJob?.cancel()
    for (job in toneJobs) job.cancel()
    // The session is paused only if activation has finished or is in progress.
    if (!activated && !activating) return
    val operation = operations.async { withTimeout(1_000) { pauseSession() } }
    try { operation.await() } finally { operation.cancel() }
  }

  override fun resume(audioReady: suspend () -> Unit) {
    check(!closed)
    held = false
    // If the call never activated, resuming restarts the answer flow; clearing `answerJob` lets
    // the guard in `answered` pass.
    if (!activated) {
      answerJob = null
      answered(audioReady)
      return
    }
    // Only the latest resume attempt is kept running.
    resumeJob?.cancel()
    resumeJob = operations.launch {
      try {
        withTimeout(3_000) {
          resumeAudio(audioReady)
        }
      } catch (cause: Exception) {
        if (isActive && !closed && !held) withContext(Dispatchers.Main) { notifyResumeFailed() }
      }
    }
  }

  override fun unmute(audioReady: suspend () -> Unit) {
    check(!closed)
    clearMute()
    // When the call is not activated or is held, unmute only clears the desired mute. Any earlier
    // `unmuteJob` was already cancelled by `setDesiredMuted`.
    if (activated && !held) {
      unmuteJob = operations.launch {
        try {
          withTimeout(3_000) {
            unmuteAudio(audioReady)
          }
        } catch (cause: Exception) {
          if (isActive && !closed && !held) withContext(Dispatchers.Main) { notifyUnmuteFailed() }
        }
      }
    }
  }

  override fun close(reason: String?) {
    if (!closing.compareAndSet(false, true)) return
    val trace = NativeCloseTrace((payload["serverCallId"] as? String).orEmpty())
    trace.requested()
    // The trace handler is attached before anything can complete `releaseCompleted`.
    releaseCompleted.invokeOnCompletion(traceCompletion(trace))
    closed = true
    lifetime.cancel()
    // A separate scope is needed because `lifetime` has just been cancelled. It still uses the
    // single-parallelism dispatcher.
    CoroutineScope(dispatcher + SupervisorJob() + trace).launch {
      try {
        // Both steps are always tried. If both fail, the lifetime failure is the main one and the
        // session failure is added as suppressed.
        val lifetimeFailure = runCatching { traceNativeClose(NativeCloseStep.LIFETIME_JOIN) { joinLifetimeWithTimeout() } }.exceptionOrNull()
        val sessionFailure = runCatching {
          traceNativeClose(NativeCloseStep.SESSION) {
          closeSession(reason ?: "closed")
          }
        }.exceptionOrNull()
        if (lifetimeFailure != null && sessionFailure != null) lifetimeFailure.addSuppressed(sessionFailure)
        val failure = lifetimeFailure ?: sessionFailure
        if (failure == null) releaseCompleted.complete(Unit) else releaseCompleted.completeExceptionally(failure)
      } finally {
        // This cancels the scope's own SupervisorJob once release has settled.
        coroutineContext[Job]?.cancel()
      }
    }
  }
  // This waits until release finishes and rethrows its failure. It never returns if `close` is
  // never called.
  override suspend fun awaitClosed() = releaseCompleted.await()

  // The private methods below each hand one step to its helper object, using this controller's
  // state.
  private fun onSessionFailure() = PrepareFailedNotifier(this).run()
  private fun onSessionDisconnect(reason: NativeMediaDisconnection) = PrepareDisconnectedNotifier(this, reason).run()
  private fun onConnectionChanged(connection: NativeMediaConnection) = PrepareConnectionNotifier(this, connection).run()
  private fun reportPrewarmFailure(failure: NativePrewarmFailure) = PrepareDiagnosticNotifier(this, failure).run()
  private suspend fun resolveCredentials(source: JSONObject?) = ResolveCredentials(source, this).resolve()
  private suspend fun runPrewarm() = PrewarmPrepare(this).run()
  private fun notifyPrewarmFailed(failure: NativePrewarmFailure) = PrewarmDiagnosticNotifier(this, failure).run()
  private suspend fun runPrewarmForAnswer(previous: NativeMediaControl?) = prewarmAfterPrevious(previous)
  private suspend fun CoroutineScope.prepareAnswer(stage: Ref.ObjectRef<NativeAnswerStage>, audioReady: suspend () -> Unit) =
    with(AnswerSetup(this@NativeMediaController, stage, audioReady)) { invoke() }
  private suspend fun CoroutineScope.notifyAnswered() = with(AnswerConnectedNotifier(this@NativeMediaController)) { invoke() }
  private suspend fun CoroutineScope.notifyAnswerFailed(failure: NativeAnswerFailure) =
    with(AnswerFailedNotifier(this@NativeMediaController, failure)) { invoke() }
  private suspend fun muteSession() = muteWork()
  private suspend fun CoroutineScope.playToneSequence(plan: List<NativeDtmfDigit>) = PlayTonesWork(this@NativeMediaController, plan).run(this)
  private suspend fun pauseSession() = pauseWork()
  private suspend fun CoroutineScope.resumeAudio(audioReady: suspend () -> Unit) = resumeHeld(this, audioReady)
  private fun notifyResumeFailed() = resumeFailureNotice()
  private suspend fun CoroutineScope.unmuteAudio(audioReady: suspend () -> Unit) = unmuteWhenAudioReady(this, audioReady)
  private fun notifyUnmuteFailed() = unmuteFailureNotice()
  private fun traceCompletion(trace: NativeCloseTrace) = CloseSettledHandler(trace)
  private suspend fun closeSession(reason: String) = closeSessionWithTimeout(reason)
}
