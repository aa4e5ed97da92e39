package app.phone.nativebridge

/** Render sink for directory results, readiness facts and management values. */
internal interface DirectoryRenderPort {
  /** Hands over a computed result; [committed] is the completion callback. */
  fun submit(result: DirectoryResult, committed: () -> Unit)
  /** Readiness facts for content, actions and input. */
  fun gate(contentReady: Boolean, actionReady: Boolean, inputReady: Boolean)
  /**
   * Delivers the management control values paired with a binding.
   */
  fun management(controls: DirectoryControlValue, binding: DirectoryBinding)
  /** Runs [completed] after the next layout. */
  fun afterLayout(completed: () -> Unit)
  /**
   * Scrolls the rendered content back to its start.
   */
  fun scrollToStart()
}
