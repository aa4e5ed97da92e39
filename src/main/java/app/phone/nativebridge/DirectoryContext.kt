/*
 * Immutable snapshot of the protocol version, scope, activation epoch and accepted sequence.
 */
package app.phone.nativebridge

internal data class DirectoryContext(
    val protocolVersion: Int,
    val scope: String,
    val activationEpoch: String,
    val acceptedSequence: Long,
)
