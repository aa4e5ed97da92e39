/*
 * Helpers that turn an optional map sent from JavaScript into PostHog Android SDK settings. The
 * readers treat a null map, a missing key, a null value or any exception while reading as absent,
 * returning the default or null instead of throwing. The file also holds a strict UTC timestamp
 * parser and two functions that copy error tracking and session replay screenshot options onto SDK
 * config objects.
 */
package com.telnenor

import com.facebook.react.bridge.ReadableMap
import com.posthog.android.PostHogAndroidConfig
import com.posthog.android.replay.PostHogScreenshotColorMode
import com.posthog.android.replay.PostHogSessionReplayConfig

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

/**
 * The trailing Z is a quoted literal, so only UTC times with exactly three millisecond digits
 * match; numeric offsets never do.
 */
private const val POSTHOG_ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

/**
 * Inside runCatching, `this` is smart-cast to ReadableMap, so the inner hasKey is the map's own
 * method, and a thrown exception gives false.
 */
internal fun ReadableMap?.hasKey(key: String): Boolean =
  runCatching {
    this != null && hasKey(key) && !isNull(key)
  }.getOrDefault(false)

internal fun ReadableMap?.getBoolean(key: String, default: Boolean): Boolean =
  runCatching {
    // A value of the wrong type makes getBoolean throw, and runCatching then returns the default.
    if (hasKey(key)) this?.getBoolean(key) ?: default else default
  }.getOrDefault(default)

internal fun ReadableMap?.getString(key: String, default: String): String =
  runCatching {
    if (hasKey(key)) this?.getString(key) ?: default else default
  }.getOrDefault(default)

internal fun ReadableMap?.getDoubleOrNull(key: String): Double? =
  runCatching {
    if (hasKey(key)) this?.getDouble(key) else null
  }.getOrNull()

fun parseIso8601(value: String): Date? {
  if (value.isEmpty()) return null

  // A new formatter per call, since SimpleDateFormat keeps mutable state and is not safe to share
  // across threads.
  val formatter = SimpleDateFormat(POSTHOG_ISO8601_FORMAT, Locale.US)
  formatter.timeZone = TimeZone.getTimeZone("UTC")
  formatter.isLenient = false

  return try {
    // parse() ignores trailing text and takes short fields, so only text that formats back
    // unchanged matches the pattern.
    formatter.parse(value).takeIf { formatter.format(it) == value }
  } catch (_: ParseException) {
    null
  }
}

internal fun PostHogAndroidConfig.applyErrorTrackingConfig(
  nativeAutocapture: Boolean,
  androidNdkCrashes: Boolean,
) {
  errorTrackingConfig.autoCapture = nativeAutocapture
  errorTrackingConfig.captureNativeCrashes = androidNdkCrashes
}

internal fun ReadableMap?.applyScreenshotConfig(config: PostHogSessionReplayConfig) {
  // An infinite scale becomes NaN and then 1.0F; finite values are clamped to Float range, so
  // 1e300 becomes Float.MAX_VALUE.
  getDoubleOrNull("screenshotScale")?.let { scale ->
    var n = scale
    if (abs(n) > Double.MAX_VALUE) {
      n = Double.NaN
    }
    config.screenshotScale = if (n.isFinite()) {
      n.coerceIn(-Float.MAX_VALUE.toDouble(), Float.MAX_VALUE.toDouble()).toFloat()
    } else 1.0F
  }

  getDoubleOrNull("screenshotCompressionQuality")?.let { quality ->
    val n = if (abs(quality) <= Double.MAX_VALUE) quality else null
    if (n != null) {
      config.screenshotCompressionQuality = n.toInt()
    }
  }

  // Any other or missing value leaves the current color mode unchanged.
  when (getString("screenshotColorMode", "")) {
    "ARGB_8888" -> config.screenshotColorMode = PostHogScreenshotColorMode.ARGB_8888
    "RGB_565" -> config.screenshotColorMode = PostHogScreenshotColorMode.RGB_565
  }
}
