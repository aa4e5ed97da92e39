// Stand-in for posthog-android's PostHogAndroidConfig (see README): the served package lacks the
// error tracking members that com.telnenor sets, so this holds only those.
package com.posthog.android

/** The SDK settings; only the error tracking part is set here. */
class PostHogAndroidConfig {
  val errorTrackingConfig = PostHogErrorTrackingConfig()
}

/** Whether exceptions and native (NDK) crashes are captured. */
class PostHogErrorTrackingConfig {
  var autoCapture: Boolean = false
  var captureNativeCrashes: Boolean = false
}
