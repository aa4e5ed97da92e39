/*
 * Plays a base64-encoded WAV clip through a MediaPlayer and keeps at most one preview in shared
 * singleton state. play checks the input, ends any earlier preview, writes the bytes to a cache
 * file, takes transient audio focus and starts playback. It holds the caller's promise until
 * completion, a player error, focus loss or stop. Each of these end paths detaches the promise,
 * and then release frees the player, deletes the file and abandons focus.
 */
package app.phone.nativebridge

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Base64
import expo.modules.kotlin.Promise
import java.io.File
import java.util.UUID

internal object PhoneVoicePreview {
  private const val MAX_BASE64_LENGTH = 2_800_000
  private const val MAX_BYTES = 2_000_000

  private var player: MediaPlayer? = null
  private var file: File? = null
  private var completion: Promise? = null
  private var audioManager: AudioManager? = null
  private var focusRequest: AudioFocusRequest? = null
  private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
  /**
   * Token for the current focus request; a listener left from an earlier play sees a different
   * value here and ignores focus changes.
   */
  private var focusGeneration: UUID? = null

  fun play(context: Context, base64: String, promise: Promise) {
    if (PhoneV2Calls.hasActiveCall()) {
      promise.reject(
        "VOICE_PREVIEW_DURING_CALL",
        "End the current call before previewing a voice.",
        null,
      )
      return
    }
    val bytes =
      try {
        // Caps the encoded length before decoding; a failed require throws and is reported as
        // invalid audio, the same as a decode error.
        require(base64.length <= MAX_BASE64_LENGTH)
        Base64.decode(base64, Base64.DEFAULT)
      } catch (e: Exception) {
        promise.reject("INVALID_PREVIEW_AUDIO", "The voice preview is not valid audio.", null)
        return
      }
    // Requires RIFF in bytes 0–3 and WAVE in bytes 8–11; the size floor of 12 keeps both
    // copyOfRange calls in bounds.
    if (
      bytes.size !in 12..MAX_BYTES ||
        !bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.UTF_8)) ||
        !bytes.copyOfRange(8, 12).contentEquals("WAVE".toByteArray(Charsets.UTF_8))
    ) {
      promise.reject("INVALID_PREVIEW_AUDIO", "The voice preview is not valid audio.", null)
      return
    }

    // Resolves any earlier preview's promise and releases its resources before this preview takes
    // over the shared fields.
    finish()
    try {
      val preview = File(context.cacheDir, "voice-preview-${UUID.randomUUID()}.wav")
      preview.writeBytes(bytes)
      file = preview
      val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val attributes =
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      val generation = UUID.randomUUID()
      requestFocus(manager, attributes, generation)
      val nextPlayer = MediaPlayer()
      player = nextPlayer
      completion = promise
      nextPlayer.setAudioAttributes(attributes)
      nextPlayer.setDataSource(preview.absolutePath)
      nextPlayer.setOnCompletionListener {
        // The identity checks stop a callback from a replaced player from ending the newer
        // preview.
        if (player === nextPlayer) finish()
      }
      nextPlayer.setOnErrorListener { _, _, _ ->
        if (player === nextPlayer) fail()
        true
      }
      nextPlayer.prepare()
      nextPlayer.start()
    } catch (error: Exception) {
      // Cleared so that a later finish or fail cannot settle this promise again after it is
      // rejected below.
      completion = null
      release()
      promise.reject("VOICE_PREVIEW_FAILED", "The voice preview could not play.", error)
    }
  }

  fun stop() {
    player?.stop()
    finish()
  }

  private fun requestFocus(
    manager: AudioManager,
    attributes: AudioAttributes,
    generation: UUID,
  ) {
    audioManager = manager
    focusGeneration = generation
    val listener =
      AudioManager.OnAudioFocusChangeListener { change ->
        if (focusGeneration == generation &&
          (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        ) {
          stop()
        }
      }
    focusListener = listener
    val request =
      AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(listener)
        .build()
    focusRequest = request
    // A denied request throws IllegalStateException, which play catches so it can release state
    // and reject the promise.
    check(manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      "Audio focus was not granted."
    }
  }

  private fun fail() {
    // The promise is detached before release and settled last, so it is settled only once and only
    // after cleanup.
    val pending = completion
    completion = null
    release()
    pending?.reject("VOICE_PREVIEW_FAILED", "The voice preview could not play.", null)
  }

  private fun finish() {
    val pending = completion
    completion = null
    release()
    pending?.resolve(null)
  }

  private fun release() {
    player?.release()
    player = null
    file?.delete()
    file = null
    focusRequest?.let { request -> audioManager?.abandonAudioFocusRequest(request) }
    focusRequest = null
    focusListener = null
    focusGeneration = null
    audioManager = null
  }

}
