/*
 * Passes the settled error, which is null when there is none, to the close trace.
 */
package expo.modules.callkittelecom.conversations

internal class CloseSettledHandler(private val trace: NativeCloseTrace) : (Throwable?) -> Unit {
  override fun invoke(error: Throwable?) {
    trace.settled(error)
  }
}
