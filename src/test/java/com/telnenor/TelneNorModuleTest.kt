/*
 * Unit tests of the PostHog configuration helpers in this package. They cover null-tolerant
 * ReadableMap readers with defaults, a strict ISO-8601 parser whose result's time is epoch
 * milliseconds in UTC, and extension functions that copy options from a React Native map onto
 * PostHog's error tracking and session replay configs. Every replay config is built from a
 * JavaOnlyMap, so the tests take the same map path as calls coming from JavaScript.
 */
package com.telnenor

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.posthog.android.PostHogAndroidConfig
import com.posthog.android.replay.PostHogScreenshotColorMode
import com.posthog.android.replay.PostHogSessionReplayConfig
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit without Robolectric is enough, since JavaOnlyMap is a pure-Java map.
 */
class TelneNorModuleTest {
  /**
   * Keys and values alternate, as JavaOnlyMap.of expects; the config starts from PostHog's
   * defaults.
   */
  private fun screenshot(vararg keysAndValues: Any?) = PostHogSessionReplayConfig().also {
    // RGB_565 is a value no test passes, so a rejected colour mode shows up as this preset being
    // left unchanged.
    it.screenshotColorMode = PostHogScreenshotColorMode.RGB_565
    JavaOnlyMap.of(*keysAndValues).applyScreenshotConfig(it)
  }

  @Test
  fun readersGiveTheDefaultForMissingNullOrUnreadableKeys() {
    // The map mixes a boolean, a string, an explicit null and a double, so each reader can be
    // tried against a key of the wrong type.
    val map: ReadableMap? = JavaOnlyMap.of("on", true, "name", "x", "none", null, "scale", 2.5)
    assertTrue(map.getBoolean("on", false))
    // A missing key, a null value and a string value all give back the default of true.
    assertTrue(map.getBoolean("missing", true) && map.getBoolean("none", true) && map.getBoolean("name", true))
    // The readers are extensions on the nullable type, so a null map also yields the default.
    assertTrue((null as ReadableMap?).getBoolean("on", true))
    // A key mapped to null counts as absent.
    assertFalse(map.hasKey("none"))
    assertEquals("x", map.getString("name", "d"))
    assertEquals("d", map.getString("on", "d"))
    assertEquals(2.5, map.getDoubleOrNull("scale")!!, 0.0)
    // Both a string value and a missing key give null rather than throwing.
    assertNull(map.getDoubleOrNull("name") ?: map.getDoubleOrNull("missing"))
  }

  @Test
  fun parseIso8601TakesExactlyThePatternInUtc() {
    val text = "2024-01-02T03:04:05.678Z"
    // The expected value comes from java.time, so the parse must agree to the millisecond and read
    // Z as UTC.
    assertEquals(Instant.parse(text).toEpochMilli(), parseIso8601(text)!!.time)
    // Each of these is rejected: empty text, month 13, no fraction, a one-digit fraction, trailing
    // text, and a numeric offset instead of Z.
    for (bad in listOf("", "2024-13-02T03:04:05.678Z", "2024-01-02T03:04:05Z", "2024-01-02T03:04:05.6Z",
        "2024-01-02T03:04:05.678Z junk", "2024-01-02T03:04:05.678+01:00")) {
      assertNull(bad, parseIso8601(bad))
    }
  }

  @Test
  fun applyConfigSetsErrorTrackingAndScreenshotOptions() {
    val config = PostHogAndroidConfig()
    config.applyErrorTrackingConfig(nativeAutocapture = true, androidNdkCrashes = false)
    assertTrue(config.errorTrackingConfig.autoCapture)
    assertFalse(config.errorTrackingConfig.captureNativeCrashes)
    // The test expects a quality of 80 from 80.9, so the fraction is dropped rather than rounded,
    // and the colour mode is matched by its enum name.
    val replay = screenshot("screenshotScale", 0.5, "screenshotCompressionQuality", 80.9, "screenshotColorMode", "ARGB_8888")
    assertEquals(0.5F, replay.screenshotScale)
    assertEquals(80, replay.screenshotCompressionQuality)
    assertEquals(PostHogScreenshotColorMode.ARGB_8888, replay.screenshotColorMode)
  }

  @Test
  fun screenshotScaleIsClampedAndNonFiniteValuesFallBack() {
    // Finite doubles beyond Float range clamp to plus or minus Float.MAX_VALUE instead of becoming
    // infinite, while infinity and NaN give a scale of 1.0.
    assertEquals(Float.MAX_VALUE, screenshot("screenshotScale", 1e300).screenshotScale)
    assertEquals(-Float.MAX_VALUE, screenshot("screenshotScale", -1e300).screenshotScale)
    assertEquals(1.0F, screenshot("screenshotScale", Double.POSITIVE_INFINITY).screenshotScale)
    assertEquals(1.0F, screenshot("screenshotScale", Double.NaN).screenshotScale)
    // A NaN quality leaves PostHog's default in place, and an unknown colour name leaves the
    // preset RGB_565.
    val unchanged = screenshot("screenshotCompressionQuality", Double.NaN, "screenshotColorMode", "RGB_888")
    assertEquals(PostHogSessionReplayConfig().screenshotCompressionQuality, unchanged.screenshotCompressionQuality)
    assertEquals(PostHogScreenshotColorMode.RGB_565, unchanged.screenshotColorMode)
  }
}
