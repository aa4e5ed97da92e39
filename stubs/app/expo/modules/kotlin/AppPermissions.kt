// Stand-in for expo-modules-core (see README): the permissions service, answering from Android's
// permission state and asking through the current activity.
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.facebook.react.modules.core.PermissionAwareActivity
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

internal class AppPermissions(private val appContext: AppContext, private val context: Context) : Permissions {
  /** Permissions asked for once: not granted, they read as denied rather than undetermined. */
  private val asked = mutableSetOf<String>()

  private fun granted(permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  private fun response(permission: String) = when {
    granted(permission) -> PermissionsResponse(PermissionsStatus.GRANTED, true)
    // In this stub, the record of which permissions were asked lives only in memory, so after a
    // restart a refused permission reads as undetermined again; Expo's permissions service keeps
    // that record in shared preferences.
    permission in asked -> PermissionsResponse(
      PermissionsStatus.DENIED,
      (appContext.currentActivity as? PermissionAwareActivity)?.shouldShowRequestPermissionRationale(permission) == true,
    )
    else -> PermissionsResponse(PermissionsStatus.UNDETERMINED, true)
  }

  override fun hasGrantedPermissions(vararg permissions: String) = permissions.all(::granted)

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
    responseListener.onResult(permissions.associateWith(::response))

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val missing = permissions.filterNot(::granted)
    val activity = appContext.currentActivity as? PermissionAwareActivity
    if (missing.isEmpty() || activity == null) return getPermissions(responseListener, *permissions)
    asked += missing
    activity.requestPermissions(missing.toTypedArray(), REQUEST_CODE) { _, _, _ ->
      getPermissions(responseListener, *permissions)
      true
    }
  }

  private companion object {
    const val REQUEST_CODE = 13
  }
}
