/*
 * Holds back a join failure that arrives while connecting and reports it once when the attempt
 * settles. A later connected() or non-cancellation failed() sends one NativePrewarmFailure and
 * then calls disconnected.
 */
package expo.modules.callkittelecom.conversations

import java.util.concurrent.CancellationException

class NativeConnectFailure(
    private val preparationFailed: (NativePrewarmFailure) -> Unit,
    private val disconnected: () -> Unit,
) {
    private var connecting = true
    private var joinFailed = false

    /**
     * Returns false once connecting has ended, so the caller must handle the failure itself.
     */
    fun deferJoinFailure(): Boolean =
        if (!connecting) {
            false
        } else {
            joinFailed = true
            true
        }

    fun connected() {
        if (joinFailed) failed(NativePrewarmStage.CONNECT, IllegalStateException()) else connecting = false
    }

    fun failed(stage: NativePrewarmStage, error: Throwable) {
        connecting = false
        // Cancellation reports nothing but still ends connecting.
        if (!joinFailed || error is CancellationException) return
        joinFailed = false
        preparationFailed(
            NativePrewarmFailure(
                stage,
                error.javaClass.simpleName.ifEmpty { error.javaClass.name },
            ),
        )
        disconnected()
    }
}
