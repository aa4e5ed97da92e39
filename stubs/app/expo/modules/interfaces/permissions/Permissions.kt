// Stand-in for expo-modules-core (see README): the permissions service that modules ask.
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

/** The state of one Android permission. */
class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

/** Hears the state of each permission asked about, keyed by its Android name. */
fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean

  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
