/*
 * Plays DTMF keypad and call-progress tones through one shared ToneGenerator on the DTMF stream at
 * volume 80. The generator is created lazily by play or up front by prepare(true), and released by
 * prepare(false). Every method is synchronized on the object, so the player and the enabled flag
 * change together.
 */
package app.phone.nativebridge

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/** Keypad and call-progress tones played locally while dialling. */
internal object PhoneDialTone {
  private val tones = mapOf(
    "0" to ToneGenerator.TONE_DTMF_0, "1" to ToneGenerator.TONE_DTMF_1, "2" to ToneGenerator.TONE_DTMF_2,
    "3" to ToneGenerator.TONE_DTMF_3, "4" to ToneGenerator.TONE_DTMF_4, "5" to ToneGenerator.TONE_DTMF_5,
    "6" to ToneGenerator.TONE_DTMF_6, "7" to ToneGenerator.TONE_DTMF_7, "8" to ToneGenerator.TONE_DTMF_8,
    "9" to ToneGenerator.TONE_DTMF_9, "*" to ToneGenerator.TONE_DTMF_S, "#" to ToneGenerator.TONE_DTMF_P,
    "dial" to ToneGenerator.TONE_SUP_DIAL, "ringback" to ToneGenerator.TONE_SUP_RINGTONE,
    "busy" to ToneGenerator.TONE_SUP_BUSY, "error" to ToneGenerator.TONE_SUP_ERROR,
  )
  private var enabled = true
  private var generator: ToneGenerator? = null

  /** Keypad digits play briefly; progress tones play until [stop]. */
  @Synchronized
  @Suppress("UNUSED_PARAMETER")
  fun play(context: Context, name: String) {
    // The name is looked up before the enabled check, so an unknown name throws even while tones
    // are muted.
    val tone = tones[name] ?: throw PhoneNativeException(PhoneNativeErrors.INVALID_ARGUMENT, "Unknown tone.")
    if (!enabled) return
    val player = generator ?: ToneGenerator(AudioManager.STREAM_DTMF, 80).also { generator = it }
    // Single-character names (digits, * and #) last 150 ms; longer names such as "busy" pass -1,
    // which plays until stop or the next tone.
    player.startTone(tone, if (name.length == 1) 150 else -1)
  }

  @Synchronized
  fun stop() {
    generator?.stopTone()
  }

  /** Enabling keeps a player ready; disabling releases it and mutes later tones. */
  @Synchronized
  fun prepare(enabled: Boolean) {
    // prepare(false) also makes play return early, so no new player is created until
    // prepare(true).
    this.enabled = enabled
    if (enabled) {
      if (generator == null) generator = ToneGenerator(AudioManager.STREAM_DTMF, 80)
    } else {
      generator?.release()
      generator = null
    }
  }
}
