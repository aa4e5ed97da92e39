/*
 * Answers a call through its control scope, choosing setActive or answer from the video flag and
 * SDK level.
 */
package expo.modules.callkittelecom.conversations

import android.os.Build
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope

/**
 * Highest SDK level where audio calls still go through answer.
 */
const val CORE_LEGACY_THROUGH_SDK = 34

suspend fun answerCoreCall(
  controls: CallControlScope,
  video: Boolean,
  sdkInt: Int = Build.VERSION.SDK_INT,
): CallControlResult {
  // Audio calls on SDK 35 and 36 are made active instead of answered.
  if (!video && sdkInt in (CORE_LEGACY_THROUGH_SDK + 1)..36) return controls.setActive()
  // Example: audio on SDK 37, or video on SDK 35, reaches this line.
  return controls.answer(if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
}
