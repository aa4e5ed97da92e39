// Stand-in for expo-modules-core (see README): errors that reach JavaScript as a code and a message.
package expo.modules.kotlin.exception

/** An error whose [code] JavaScript reads; any other throwable reaches it as ERR_UNEXPECTED. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

/** The host's own errors that modules throw. */
object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.", null)

  class PermissionsModuleNotFound : CodedException("ERR_PERMISSIONS_MODULE_NOT_FOUND", "The permissions module is not available.", null)
}
