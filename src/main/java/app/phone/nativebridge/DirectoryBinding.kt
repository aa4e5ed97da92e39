/*
 * Holds a work token, an action name, and optionally an id and a sequence.
 */
package app.phone.nativebridge

internal data class DirectoryBinding(
    val token: DirectoryWorkToken,
    val action: String,
    val id: String? = null,
    val controlsSequence: Long? = null,
)
