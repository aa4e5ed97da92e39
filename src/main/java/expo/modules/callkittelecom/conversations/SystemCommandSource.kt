/*
 * Wraps a command source string, offering two predefined sources; from() wraps any other string.
 */
package expo.modules.callkittelecom.conversations

@JvmInline
value class SystemCommandSource private constructor(val value: String) {
  companion object {
    val NOTIFICATION = SystemCommandSource("notification")
    val TELECOM = SystemCommandSource("telecom")

    internal fun from(value: String) = SystemCommandSource(value)
  }
}
