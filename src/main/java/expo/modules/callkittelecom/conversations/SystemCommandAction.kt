/*
 * Wraps a command action string with no boxing. The five known actions are constants. from builds
 * an action from any string, including strings outside that set.
 */
package expo.modules.callkittelecom.conversations

@JvmInline
value class SystemCommandAction private constructor(val value: String) {
    companion object {
        val ANSWER = SystemCommandAction("answer")
        val DECLINE = SystemCommandAction("decline")
        val END = SystemCommandAction("end")
        val HOLD = SystemCommandAction("hold")
        val MUTE = SystemCommandAction("mute")

        internal fun from(value: String): SystemCommandAction = SystemCommandAction(value)
    }
}
