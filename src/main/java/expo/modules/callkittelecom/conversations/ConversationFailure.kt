/*
 * An exception that carries a string code, an optional native integer code, and a message that
 * defaults to the code.
 */
package expo.modules.callkittelecom.conversations

class ConversationFailure(
    val code: String,
    val nativeCode: Int? = null,
    message: String = code,
) : RuntimeException(message)
