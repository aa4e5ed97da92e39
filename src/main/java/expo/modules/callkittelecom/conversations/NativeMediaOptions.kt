/*
 * Holds two boolean flags, both false by default; being a data class, it gets value equality and
 * copy.
 */
package expo.modules.callkittelecom.conversations

data class NativeMediaOptions(val disableNetworkMonitor: Boolean = false, val strictPermissionRequirement: Boolean = false)
