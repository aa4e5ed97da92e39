/*
 * Contract for adding a call from attributes and callbacks, whose admitted lambda receives a
 * CallControlScope.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope

internal interface CoreCallAdmission {
  suspend fun add(
    attributes: CallAttributesCompat,
    callbacks: CoreCallCallbacks,
    admitted: (CallControlScope) -> Unit,
  )
}
