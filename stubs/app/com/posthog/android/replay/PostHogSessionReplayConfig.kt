// Stand-in for posthog-android's session replay settings (see README): the served package lacks
// the screenshot members that com.telnenor sets, so this holds only those.
package com.posthog.android.replay

/** Pixel format of replay screenshots. */
enum class PostHogScreenshotColorMode { ARGB_8888, RGB_565 }

/** How replay screenshots are taken: scale, compression quality and colour mode. */
class PostHogSessionReplayConfig {
  var screenshotScale: Float = 1.0F
  var screenshotCompressionQuality: Int = 100
  var screenshotColorMode: PostHogScreenshotColorMode = PostHogScreenshotColorMode.ARGB_8888
}
