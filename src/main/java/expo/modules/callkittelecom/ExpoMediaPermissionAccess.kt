/*
 * Implements MediaPermissionAccess for microphone and camera on top of Expo's permissions module.
 * isForeground decides whether a prompt may be shown. read asks Expo for both permissions and
 * pairs each status with a direct platform grant check. request shows the system prompt only in
 * the foreground and returns once the user answers without reporting the outcome, so callers must
 * call read again to learn it.
 */
package expo.modules.callkittelecom

import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.facebook.react.modules.core.PermissionAwareActivity

import expo.modules.callkittelecom.conversations.ConversationFailure
import expo.modules.callkittelecom.conversations.MediaKind
import expo.modules.callkittelecom.conversations.MediaPermissionAccess
import expo.modules.callkittelecom.conversations.MediaPermissionResponse
import expo.modules.callkittelecom.conversations.MediaPermissionStatus
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class ExpoMediaPermissionAccess(
  private val appContext: AppContext
) : MediaPermissionAccess {
  // Android permission backing each media kind
  private val MediaKind.permission: String
    get() = when (this) {
      MediaKind.MICROPHONE -> "android.permission.RECORD_AUDIO"
      MediaKind.CAMERA -> "android.permission.CAMERA"
    }

  /**
   * All four checks must pass; no current activity, or one that is not a LifecycleOwner, counts as
   * not foreground.
   */
  override val isForeground: Boolean get() =
    appContext.currentActivity?.let { activity ->
      !activity.isFinishing &&
        !activity.isDestroyed &&
        activity is PermissionAwareActivity &&
        (activity as? LifecycleOwner)
          ?.lifecycle
          ?.currentState
          ?.isAtLeast(Lifecycle.State.RESUMED) == true
    } == true

  override suspend fun read(): Map<MediaKind, MediaPermissionResponse> =
    suspendCancellableCoroutine { continuation ->
      val reactContext = requireNotNull(appContext.reactContext)
      // A missing context or permissions module makes requireNotNull throw inside the block, so
      // the suspended caller receives that exception.
      val permissions = requireNotNull(appContext.permissions)
      permissions.getPermissions(
        PermissionsResponseListener { result ->
          val response = MediaKind.entries.associateWith { kind ->
            val platform = result.getValue(kind.permission)
            // Each kind combines the live ContextCompat grant, Expo's status mapped to
            // MediaPermissionStatus, and its canAskAgain flag; getValue throws if the result has
            // no entry for that permission.
            MediaPermissionResponse.from(
              ContextCompat.checkSelfPermission(
                reactContext,
                kind.permission
              ) == PackageManager.PERMISSION_GRANTED,
              when (platform.status) {
                PermissionsStatus.UNDETERMINED -> MediaPermissionStatus.UNDETERMINED
                PermissionsStatus.DENIED -> MediaPermissionStatus.DENIED
                PermissionsStatus.GRANTED -> MediaPermissionStatus.GRANTED
              },
              platform.canAskAgain
            )
          }
          // Skips resuming when the caller has already been cancelled.
          if (continuation.isActive) {
            continuation.resume(response)
          }
        },
        *MediaKind.entries.map { it.permission }.toTypedArray()
      )
    }

  override suspend fun request(kinds: List<MediaKind>) {
    suspendCancellableCoroutine<Unit> { continuation ->
      if (!isForeground) {
        // Thrown before any prompt, so the caller receives ConversationFailure and the system
        // dialog never appears.
        throw ConversationFailure("not_foreground")
      }

      val permissions = requireNotNull(appContext.permissions)
      permissions.askForPermissions(
        PermissionsResponseListener {
          // The listener's result is ignored; only completion is signalled.
          if (continuation.isActive) {
            continuation.resume(Unit)
          }
        },
        *kinds.map { it.permission }.toTypedArray()
      )
    }
  }
}
