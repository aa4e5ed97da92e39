package app.phone.nativebridge

import android.animation.TimeInterpolator
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Damped-spring settle curve mapping 0→1 input to a possibly overshooting output. Duration is
 * derived from the damping ratio and stiffness, so callers need no tuned durations.
 */
internal class SpringInterpolator(
  private val dampingRatio: Float,
  stiffness: Float,
) : TimeInterpolator {
  private val omega = sqrt(stiffness)

  /**
   * Time for the envelope to decay near zero: expressive gives 6.2 / (0.6 × 28.3) ≈ 365 ms,
   * effects 9 / 40 = 225 ms.
   */
  val durationMs: Long =
    (
      (
        if (dampingRatio < 1f) 6.2f / (dampingRatio * omega)
        else 9f / omega
      ) * 1000f
    ).toLong()

  override fun getInterpolation(input: Float): Float {
    // Returns exactly 1 so the residual envelope never leaves the end off target.
    if (input >= 1f) return 1f
    val t = input * durationMs / 1000f
    val envelope =
      if (dampingRatio < 1f) {
        val wd = omega * sqrt(1f - dampingRatio * dampingRatio)
        exp(-dampingRatio * omega * t) *
          (
            cos(wd * t) +
            (dampingRatio * omega / wd) * sin(wd * t)
          )
      } else {
        // Critically damped form; damping ratios above 1 also use it.
        exp(-omega * t) * (1f + omega * t)
      }
    return 1f - envelope
  }

  companion object {
    /** Underdamped: visible overshoot, used for press feedback. */
    val expressive = SpringInterpolator(0.6f, 800f)

    /** Critically damped and stiff: fast settle without overshoot. */
    val effects = SpringInterpolator(1f, 1600f)

    /** Lightly underdamped and softer: slower settle with a small overshoot. */
    val standard = SpringInterpolator(0.8f, 380f)
  }
}
