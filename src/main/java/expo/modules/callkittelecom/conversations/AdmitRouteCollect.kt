/*
 * Collects the scope's current endpoint flow until cancelled, forwarding each endpoint to
 * AdmitRouteCollector for route updates.
 */
package expo.modules.callkittelecom.conversations

import androidx.core.telecom.CallControlScope

internal class AdmitRouteCollect(private val controls: CallControlScope, private val engine: ConversationEngine, private val id: String) { suspend operator fun invoke() = controls.currentCallEndpoint.collect(AdmitRouteCollector(engine, id)) }
