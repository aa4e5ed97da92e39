/*
 * Runs the media side of a call over a LiveKit room. Either prewarm or prepareForAnswer calls
 * connect, which builds a LiveKit instance with playback muted, attaches probes to remote audio,
 * connects and checks that the room name and identity match the payload; prewarm also waits for
 * the receive path to warm up. After connect, activate publishes a muted microphone, unmutes
 * playback and opens capture unless muted; setHeld and setMuted toggle the same output and capture
 * path. Every mutating entry point switches to Dispatchers.Main.immediate, so the session fields
 * are changed on the main thread. Failures and disconnects reach the caller only through the
 * listeners passed to the set*Listener methods, and close tears everything down once.
 */
package expo.modules.callkittelecom.conversations

import android.content.Context
import android.content.pm.ApplicationInfo
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * invitationId is the server id and probe key until connect replaces it with the payload's
 * serverCallId.
 */
internal class LiveKitNativeSession(
  private val context: Context,
  invitationId: String,
  internal val audioHooks: NativeAudioHooks? = null
) : NativeMediaSession, NativeAnsweredMediaPreparation {
  private val configuration = LiveKitNativeConfiguration()
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling its siblings. close cancels
   * this scope, so nothing launched on it outlives the session.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * connect moves this through CONNECT, IDENTITY and SUBSCRIBE, and a failure reports the stage it
   * reached. For example, a room-name mismatch fails at IDENTITY.
   */
  @Volatile override var prewarmStage: NativePrewarmStage = NativePrewarmStage.CONNECT
    private set

  internal var serverId = invitationId
  @Volatile internal var room: Room? = null
  internal var microphone: LocalAudioTrack? = null
  internal var publication: LocalTrackPublication? = null
  /**
   * True only while capture has been armed by setMicrophone(true). It separates a live microphone,
   * which must be unpublished and disposed, from a publication that only needs muting.
   */
  private var captureEnabled: Boolean = false
  private var recording: JavaAudioDeviceModule? = null
  /**
   * Remembered even before activation, so activate applies the last requested mute state.
   */
  @Volatile private var muted: Boolean = false
  private var connection: NativeRoomConnection? = null
  private var failed: () -> Unit = {}
  @Volatile private var answerFailureReason: (NativeAnswerFailureReason) -> Unit = {}
  @Volatile private var preparationFailed: (NativePrewarmFailure) -> Unit = {}
  /**
   * The lambda reads failed when it runs, so a session with no disconnect listener falls back to
   * whichever failure listener is current.
   */
  private var disconnected: (NativeMediaDisconnection) -> Unit = { failed() }
  @Volatile private var connectionChanged: (NativeMediaConnection) -> Unit = {}
  @Volatile internal var held: Boolean = false
  @Volatile internal var active: Boolean = false
  @Volatile internal var closed = false
  private var publisherWatch: Job? = null
  /**
   * pcm, decoded and warmth are closed and replaced on each connect attempt.
   */
  internal var pcm = NativePcmProbe(invitationId)
  internal var decoded = NativeDecodedAudioReadiness()
  private var warmth = NativeWarmAudio(invitationId)
  /**
   * The linked set keeps insertion order and holds each remote track once. Failed-connect cleanup
   * walks it to detach sinks.
   */
  internal val tracks = linkedSetOf<RemoteAudioTrack>()

  /**
   * Becomes true as soon as connect assigns room, before the server handshake finishes, and stays
   * true until a delivered disconnect, a failed connect or close clears it.
   */
  override val isPrepared: Boolean get() = room != null

  override fun setFailureListener(listener: () -> Unit) {
    failed = listener
  }

  override fun setAnswerFailureReasonListener(listener: (NativeAnswerFailureReason) -> Unit) {
    answerFailureReason = listener
  }

  override fun setPreparationFailureListener(listener: (NativePrewarmFailure) -> Unit) {
    preparationFailed = listener
  }

  override fun setDisconnectListener(listener: (NativeMediaDisconnection) -> Unit) {
    disconnected = listener
  }

  override fun setConnectionListener(listener: (NativeMediaConnection) -> Unit) {
    connectionChanged = listener
  }

  override suspend fun prewarm(payload: Map<String, Any?>) {
    connect(payload, prewarm = true)
  }

  override suspend fun prepareForAnswer(payload: Map<String, Any?>) {
    connect(payload, prewarm = false)
  }

  private suspend fun connect(payload: Map<String, Any?>, prewarm: Boolean) {
    withContext(Dispatchers.Main.immediate) {
    prewarmStage = NativePrewarmStage.CONNECT
    // Only one live room per session; a second connect is allowed only after a disconnect or
    // failure has cleared room.
    check(!closed && room == null)
    // Every validation up to the token runs before anything is created, so these errors need no
    // cleanup.
    serverId = payload["serverCallId"] as? String ?: error("Invalid media invitation")
    val media = payload["media"] as? Map<*, *> ?: error("Missing media credentials")
    require(media["provider"] == "livekit")
    val mediaUrl = media["url"] as? String ?: error("Missing media URL")
    val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    requireNativeMediaUrl(mediaUrl, debuggable)
    val expiresAt = media["expiresAt"] as? Number
    // expiresAt is compared in whole seconds. At 999_500 ms the current time is 999 s, so
    // expiresAt 1000 passes and 999 fails.
    require(expiresAt != null && expiresAt.toLong() > System.currentTimeMillis() / 1_000)
    val token = media["token"] as? String ?: error("Missing media token")
    // Probes from a previous attempt are closed before fresh ones keyed by the new serverId
    // replace them.
    pcm.close()
    decoded.close()
    warmth.close()
    val probe = NativePcmProbe(serverId).also { pcm = it }
    val readiness = NativeDecodedAudioReadiness().also { decoded = it }
    val warmAudio = NativeWarmAudio(serverId).also { warmth = it }
    val processorOptions = audioHooks?.capturePostProcessor?.let { AudioProcessorOptions(it) }
    val livekit = LiveKit.create(context, overrides = configuration.overrides(
      AudioOptions(
        null,
        NoAudioHandler(),
        null,
        { builder ->
          warmAudio.configureOutput(builder)
          // The builder callback lets warmAudio, and hooks if present, shape output, and registers
          // state listeners so warmAudio observes playback and recording starts.
          audioHooks?.configureOutput(builder, warmAudio)
          builder.setAudioTrackStateCallback(PlaybackStateListener(warmAudio))
          builder.setAudioRecordStateCallback(RecordStateListener(warmAudio))
        },
        true,
        processorOptions,
        true
      )
    ))
    // The concrete module is needed for setAudioRecordEnabled and setSpeakerMute later.
    val recording = livekit.lkObjects.audioDeviceModule as? JavaAudioDeviceModule
      ?: error("Unsupported native audio module")
    audioHooks?.audioDeviceCreated(recording)
    // warmAudio switches recording on and off through this device.
    warmAudio.bindRecordingDevice(recording::setAudioRecordEnabled)
    this@LiveKitNativeSession.recording = recording
    // Playback stays silent until the call is activated.
    livekit.setSpeakerMute(true)
    // Output is also muted inside warmAudio; releaseOutput undoes both.
    warmAudio.muteOutput()
    val transportReady = CompletableDeferred<Unit>()
    val audioReceived = CompletableDeferred<Unit>()
    val cancelableObservation = mutableListOf<Job>()
    // The first lambda forwards stage failures to the preparation listener. The second reports a
    // FAILURE disconnect unless the session is closed.
    val rejection = NativeConnectFailure(
      { failure -> preparationFailed(failure) },
      { if (!closed) disconnected(NativeMediaDisconnection.FAILURE) }
    )
    // Attaches the probes to every subscribed remote audio track.
    val collector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
      // UNDISPATCHED starts collection immediately, so events emitted during livekit.connect are
      // not missed.
      collectRoomEvents(scope, livekit, this@LiveKitNativeSession, probe, readiness, audioReceived)
    }
    connection?.close()
    val roomConnection = NativeRoomConnection(
      scope,
      { stage, detail ->
        stage.connection()?.let(connectionChanged)
        NativeMediaSignals.emit(serverId, stage, reason = detail)
      },
      { reason ->
        val deliver = !closed && room === livekit && (
          reason != DisconnectReason.JOIN_FAILURE || !rejection.deferJoinFailure()
          )
        if (deliver) {
          // Clearing room first makes later events from this instance fail the room === livekit
          // test.
          room = null
          cancelableObservation.forEach { job -> job.cancel() }
          collector.cancel()
          probe.close()
          readiness.close()
          warmAudio.close()
          runCatching { audioHooks?.close() }
          runCatching { livekit.release() }
          // A null reason is reported as FAILURE.
          disconnected(reason?.disconnection() ?: NativeMediaDisconnection.FAILURE)
        }
      }
    )
    connection = roomConnection
    roomConnection.observe(RoomStateFlow(livekit.events.events))
    NativeMediaSignals.emit(serverId, NativeMediaStage.MEDIA_CONNECT_STARTED)
    NativeMediaSignals.emit(serverId, NativeMediaStage.SUBSCRIPTION_REQUESTED)
    val transportObservation = NativeTransportReadiness(
      CoroutineScope(scope.coroutineContext + Dispatchers.IO)
    )
    // Subscriber stats are polled on an IO-backed child scope until transportReady completes; the
    // job is cancelled on disconnect or failed connect.
    cancelableObservation += transportObservation.watch(
      livekit::getSubscriberRTCStats,
      transportReady,
      SubscriberProbeRequest(NativeTransportProbe(serverId, 2L))
    )
    // Undoes everything this attempt created, then reports and rethrows the failure.
    suspend fun cleanupFailedConnect(error: Throwable): Nothing {
      // closeForRelease is used because the room is released a few steps later.
      roomConnection.closeForRelease()
      collector.cancel()
      cancelableObservation.forEach { it.cancel() }
      probe.close()
      readiness.close()
      warmAudio.close()
      room = null
      // runCatching wraps each track, so a failed removal skips that track's remaining sinks but
      // still reaches the other tracks.
      tracks.forEach { remote ->
        runCatching {
          remote.removeSink(probe.decoderSink)
          remote.removeSink(probe.answerSink)
          remote.removeSink(readiness)
          audioHooks?.let { remote.removeSink(it.decodedSink) }
        }
      }
      tracks.clear()
      microphone = null
      publication = null
      captureEnabled = false
      this@LiveKitNativeSession.recording = null
      runCatching { audioHooks?.close() }
      runCatching { livekit.release() }
      // rejection receives the stage reached. The original error is rethrown so the awaiting
      // caller sees it.
      rejection.failed(prewarmStage, error)
      throw error
    }
    try {
    // room is set before connecting so that the disconnect handler recognises events raised during
    // the handshake.
    room = livekit
    // No audio or video is published at connect; the microphone is published later by activate.
    livekit.connect(mediaUrl, token, ConnectOptions(autoSubscribe = true, audio = false, video = false))
    rejection.connected()
    // close may run while connect is suspended; this check turns that case into the cleanup path.
    check(!closed)
    prewarmStage = NativePrewarmStage.IDENTITY
    require(
      livekit.name == media["room"] &&
        livekit.localParticipant.identity?.value == media["identity"]
    )
    NativeMediaSignals.emit(serverId, NativeMediaStage.MEDIA_CONNECT_COMPLETED)
    NativeMediaSignals.emit(serverId, NativeMediaStage.ROOM_CONNECTED)
    prewarmStage = NativePrewarmStage.SUBSCRIBE
    // Only prewarm waits for remote audio, transport, playback start, muted output and decoded
    // audio; prepareForAnswer returns after subscribing.
    if (prewarm) {
      warmNativeReceiver(
        audioReceived::await,
        transportReady::await,
        warmAudio::awaitPlaybackStarted,
        warmAudio::awaitMutedOutput,
        readiness::awaitDecoded
      ) { stage, metadata -> NativeMediaSignals.emit(serverId, stage, metadata) }
    }
    // Rechecked after the suspending waits, because a close or disconnect may have happened during
    // them.
    check(!closed && room === livekit)
    NativeMediaSignals.emit(
      serverId,
      NativeMediaStage.PREJOINED,
      mapOf(
        "localMicrophones" to if (microphone == null) 0L else 1L,
        "localPublications" to livekit.localParticipant.trackPublications.size.toLong()
      )
    )
    } catch (error: Throwable) {
      cleanupFailedConnect(error)
    }
    }
  }

  /**
   * The second argument reports a missing publish permission as an answer failure. The block
   * creates, starts and publishes a track that stays silent.
   */
  private suspend fun publishMutedMicrophone() {
    val localParticipant = room?.localParticipant ?: error("Media not prepared")
    publishNativeMicrophone(
      localParticipant::permissions.flow,
      {
        val reason = NativeAnswerFailureReason.PUBLISH_PERMISSION_NOT_GRANTED
        answerFailureReason(reason)
        NativeMediaSignals.emit(serverId, NativeMediaStage.ANSWER_FAILED, reason = reason.nativeValue)
      }
    ) {
      // Device recording stays off here; setMicrophone turns it on only through
      // warmth.enableRecording.
      recording?.setAudioRecordEnabled(false)
      val defaults = localParticipant.audioTrackCaptureDefaults
      val track = localParticipant.createAudioTrack(options = audioHooks?.captureOptions(defaults) ?: defaults)
      microphone = track
      // Captured buffers pass through warmth, wrapped by the hooks when present.
      track.setAudioBufferCallback(audioHooks?.capture(warmth) ?: warmth)
      NativeMediaSignals.emit(serverId, NativeMediaStage.MICROPHONE_PUBLISH_STARTED)
      track.start()
      // The track starts disabled and its publication is muted, so nothing is sent until
      // setMicrophone(true).
      track.enabled = false
      try {
        // A false result from publishAudioTrack becomes an exception, so the catch tears the track
        // down.
        check(localParticipant.publishAudioTrack(track))
        publication = localParticipant.trackPublications.values
          .firstOrNull { it.track === track } as? LocalTrackPublication
          ?: error("Missing microphone publication")
        audioHooks?.published(publication!!)
        publication!!.setMuted(true)
        NativeMediaSignals.emit(
          serverId,
          NativeMediaStage.MICROPHONE_PUBLISHED,
          mapOf("localPublications" to localParticipant.trackPublications.size.toLong())
        )
      } catch (error: Throwable) {
        // Cleared so the next enable publishes a fresh track rather than reusing this torn-down one.
        publication = null
        microphone = null
        localParticipant.unpublishTrack(track)
        track.stop()
        track.stopPrewarm()
        runCatching { track.dispose() }
        throw error
      }
    }
  }

  /**
   * Requires a completed connect. On first activation, publisher stats watching starts before the
   * muted microphone is published; ready is not awaited here.
   */
  override suspend fun activate() {
    withContext(Dispatchers.Main.immediate) {
    check(!closed && room != null)
    if (publication == null) {
      val livekit = checkNotNull(room)
      val ready = CompletableDeferred<Unit>()
      val readiness = NativeTransportReadiness(CoroutineScope(scope.coroutineContext + Dispatchers.IO))
      publisherWatch = readiness.watch(
        livekit::getPublisherRTCStats,
        ready,
        TransportStatsRequest(NativeTransportProbe(serverId, 1L))
      )
      publishMutedMicrophone()
    }
    active = true
    held = false
    // Output is released only after the publish succeeds. The microphone then follows the stored
    // mute state.
    releaseOutput()
    setMicrophone(!muted)
    }
  }

  /**
   * Inverse of the hold branch in setHeld: unmutes warm output and room speaker, then arms the PCM
   * probe.
   */
  private fun releaseOutput() {
    warmth.releaseOutput()
    room?.setSpeakerMute(false)
    pcm.arm()
  }

  /**
   * Before activation this only records the flag, and revokes capture when holding; output and
   * microphone change only while active.
   */
  override suspend fun setHeld(held: Boolean) {
    withContext(Dispatchers.Main.immediate) {
    check(!closed)
    this@LiveKitNativeSession.held = held
    if (held) warmth.revokeCapture()
    if (!active) return@withContext
    if (!held) {
      releaseOutput()
    } else {
      val devices = checkNotNull(recording)
      // Speaker mute on the device waits for a playback boundary in warmth.
      warmth.muteOutputAtPlaybackBoundary { devices.setSpeakerMute(true) }
      pcm.disarm()
    }
    setMicrophone(!held && !muted)
    }
  }

  override suspend fun setMuted(muted: Boolean) {
    withContext(Dispatchers.Main.immediate) {
    check(!closed)
    this@LiveKitNativeSession.muted = muted
    // Unmute during hold leaves capture off, because held also gates the microphone.
    if (active) setMicrophone(!held && !muted)
    }
  }

  override suspend fun playTones(digits: String) {
    withContext(Dispatchers.Main.immediate) {
    playTones(digits, this@LiveKitNativeSession)
    }
  }

  /**
   * Enabling returns early when capture is already live and warmth still holds authority.
   * Otherwise it publishes if needed, arms capture, turns recording on, unmutes the publication,
   * then waits for the capture acknowledgement under the 1_500L deadline.
   */
  private suspend fun setMicrophone(enabled: Boolean) {
    if (!enabled) warmth.revokeCapture()
    if (enabled) {
      if (captureEnabled && warmth.hasCaptureAuthority()) return
      if (publication == null) {
        publishMutedMicrophone()
      }
      val acknowledged = warmth.armCapture()
      captureEnabled = true
      check(warmth.enableRecording())
      publication!!.setMuted(false)
      withNativeMediaDeadline(1_500L) { acknowledged.await() }
      return
    }
    // Without live capture, muting the publication is all that is needed.
    if (captureEnabled) {
      warmth.retire(NativeCaptureRetirementStep.PUBLICATION_MUTE) {
        traceNativeMute(NativeMuteStep.PUBLICATION) { publication?.setMuted(true) }
      }
    } else {
      traceNativeMute(NativeMuteStep.PUBLICATION) { publication?.setMuted(true) }
      return
    }
    // Capture was live: take the track off the network and tear it down.
    val activeMicrophone = microphone
    activeMicrophone?.let {
      warmth.retire(NativeCaptureRetirementStep.UNPUBLISH) {
        room?.localParticipant?.unpublishTrack(it)
      }
      warmth.retire(NativeCaptureRetirementStep.STOP_PREWARM) {
        it.stopPrewarm()
      }
    }
    // Fields are cleared before the await, so the next enable publishes a fresh track even if the
    // await throws.
    publication = null
    microphone = null
    captureEnabled = false
    try {
      warmth.awaitPumpStopped()
    } finally {
      runCatching {
        warmth.retire(NativeCaptureRetirementStep.DISPOSE) {
          activeMicrophone?.dispose()
        }
      }
    }
  }

  /**
   * Returns early after the first call. Closes probes, hooks, connection and watchers, cancels the
   * scope, then releases tracks and the room before emitting CLOSED.
   */
  override suspend fun close(reason: String) {
    withContext(Dispatchers.Main.immediate) {
    if (closed) return@withContext
    closed = true
    active = false
    pcm.close()
    decoded.close()
    warmth.close()
    // Hook and room-release failures are swallowed so close continues; a failure while releasing
    // tracks is not.
    runCatching { traceNativeClose(NativeCloseStep.AUDIO_HOOKS) { closeAudioHooks() } }
    val activeRoom = room
    val activeConnection = connection
    // With no room, the connection is closed plainly; otherwise closeForRelease pairs with
    // releaseRoom below.
    if (activeRoom == null) activeConnection?.close() else activeConnection?.closeForRelease()
    connection = null
    publisherWatch?.cancel()
    publisherWatch = null
    scope.cancel()
    traceNativeClose(NativeCloseStep.TRACKS_AND_SINKS) { releaseTracks() }
    microphone = null
    publication = null
    captureEnabled = false
    recording = null
    runCatching { traceNativeClose(NativeCloseStep.ROOM_RELEASE) { releaseRoom() } }
    room = null
    NativeMediaSignals.emit(serverId, NativeMediaStage.CLOSED)
    }
  }
}
