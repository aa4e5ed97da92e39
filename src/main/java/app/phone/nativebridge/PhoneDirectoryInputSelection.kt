/*
 * Tracks which directory input is selected and whether an incoming update was rejected. stage
 * decodes the map's "input" and "scope", then either accepts the update or flags it as rejected.
 * Acceptance stores the input, its context and a copy of the controls. finishProps then runs a
 * fixed order: synchronize, let the session finish, settle a pending rejection against the display
 * control context, and clear shared controls. The selected, inputRejected and context fields are
 * shared between these calls.
 */
package app.phone.nativebridge

internal class PhoneDirectoryInputSelection {
    var input: PhoneDirectoryExternalInput? = null
        private set

    private var controls: Map<String, Any?>? = null
    var context: DirectoryContext? = null
        private set
    private var personalScope: String? = null
    /**
     * At 0, a first input at generation 0 is rejected because there is no previous input. After
     * generation 3 is accepted, 2 is rejected, and a later 3 must continue the same owner, tag and
     * state.
     */
    private var highestGeneration = 0L
    var selected = false
        private set
    var inputRejected = false
        private set
    private var rejectedContext: DirectoryContext? = null

    fun stage(value: Map<String, Any?>?) {
        val raw = value?.get("input") as? Map<String, Any?>
        val decodedInput = PhoneDirectoryExternalInput.decode(raw, value?.get("scope"))
        // An "input" key that fails to decode is a rejection. A map without that key falls through
        // and clears input.
        if (value?.containsKey("input") == true && decodedInput == null) {
            rejectInput(value); return
        }
        decodedInput?.let { decoded ->
            val previous = input
            // Older generations are rejected; the same generation must continue the current owner's state.
            if (decoded.owner.inputGeneration < highestGeneration ||
                (decoded.owner.inputGeneration == highestGeneration &&
                    (previous == null || decoded.owner != previous.owner || decoded.nativeTag != previous.nativeTag ||
                        !decoded.state.succeeds(previous.state)))) {
                rejectInput(value); return
            }
            highestGeneration = decoded.owner.inputGeneration
            personalScope = decoded.owner.scope
        }
        // Acceptance drops any earlier rejection, so finishRejectedInput can no longer set
        // selected from it.
        inputRejected = false
        rejectedContext = null
        // A map without "input" leaves selected as it was.
        if (value?.containsKey("input") == true) selected = true
        input = decodedInput
        context = value?.let { DirectoryRowReceipt.context(it) }
        controls = value?.toMap()
    }

    private fun rejectInput(value: Map<String, Any?>?) {
        inputRejected = true
        // Only explicitly non-shared updates keep a context to finish against later.
        rejectedContext = value?.takeIf { it["shared"] == false }?.let { DirectoryRowReceipt.context(it) }
    }

    fun finishRejectedInput(current: DirectoryContext?) {
        // selected is set only when the rejected update's context equals the session's current
        // one.
        if (inputRejected && current != null && current == rejectedContext) selected = true
    }

    fun finishSharedControls(current: DirectoryContext?): Boolean {
        // This clears only a selection from a shared, input-free update whose context matches and
        // whose scope differs from the accepted owner's scope.
        if (!selected || current == null || current != context || current.scope == personalScope ||
            controls?.get("shared") != true || controls?.containsKey("input") == true) {
            return false
        }
        selected = false
        input = null
        context = null
        return true
    }

    fun finishProps(
        session: PhoneDirectorySession,
        commitSelection: (Boolean) -> Unit,
        synchronizeInput: () -> Unit
    ) {
        // Synchronizing before and after lets both sides see the state before and after the finish
        // steps.
        synchronizeInput()
        session.finishProps()
        finishRejectedInput(session.currentDisplayControlContext())
        commitSelection(finishSharedControls(session.sharedControlContext()))
        synchronizeInput()
    }
}
