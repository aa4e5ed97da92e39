package expo.modules.callkittelecom.conversations

import android.content.Context
import android.media.AudioManager
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ConversationEngine(private val context: Context) {
    /**
     * Insertion-ordered, so firstOrNull picks the earliest-added matching call when several
     * qualify.
     */
    internal val calls = linkedMapOf<String, Call>()
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Events are dropped until a real emitter is assigned.
     */
    private var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    private var capabilities: ConversationCapabilities
    private var routeRevision = 0L
    /**
     * Starts at revision 0 with no routes and no current route, so the first emitted change
     * carries revision 1.
     */
    private var routes = mapOf("revision" to routeRevision, "routes" to emptyList<Map<String, Any>>(), "current" to null)
    internal class Call(
        val state: MutableMap<String, Any>,
        val reservation: NativeIdentityReservations.Reservation,
        val capabilities: ConversationCapabilities,
        val expiresAtMillis: Long?,
    ) {
        lateinit var disconnect: CoreCallDisconnect
        var controls: CallControlScope? = null
        lateinit var audio: NativeAudioLifecycle
        lateinit var video: ConversationVideo
        val ready = CompletableDeferred<CallControlScope>()
        val permitted = CompletableDeferred<Boolean>()
        val connection = NativeConnectionStatus(reservation.direction)
        var media: NativeMediaOwner? = null
        var platformCallId: UUID? = null
        var admitted = false
        var active = false
        var visible = false
        var terminal = false
        var ringExpired = false
        var nonActionEnd = false
        var failure: EndedFailure? = null
        val receipts = mutableMapOf<NativePerformedAction, NativeActionReceipt>()
        var localEndPending = false
        var localEndOrigin = NativeActionOrigin.APP
        var holdingTerminal = false
        var incoming: NativeEndedIntake.Entry? = null
        var terminalIntent: NativeEndedIntake.Intent? = null
        var ending = false
        var placement: Placement = Placement.SUCCEEDED
        var endpoint: CallEndpointCompat? = null
        var endpoints: List<CallEndpointCompat> = emptyList()
        var timeout: Job? = null
        var job: Job? = null
        var collectors: Job? = null
        var holdRevision = 0L
        var muteRevision = 0L
        var providedMedia: Map<String, Any?>? = null
        var providedMediaJob: Job? = null
        var endJob: Job? = null
        var removalDeadlineExpired = false
        var removalIdReused = false
        val logicalEnd = CompletableDeferred<ConversationCommandOutcome.Performed>()
    }

    // Routes come from the call that owns audio, or else from any admitted call that is still live.
    private fun refreshRoutes() {
        refreshProximity()
        val call = calls.values.firstOrNull(::canUseAudio)
            ?: calls.values.firstOrNull { it.admitted && !it.terminal }
        val next = call?.let { c -> c.endpoints.map(::route) } ?: emptyList()
        val current = call?.endpoint?.let(::route)
        // Revision only advances when the route list or current route actually changes, so
        // listeners see strictly increasing revisions and no duplicate events.
        if (routes["routes"] == next && routes["current"] == current) return
        routeRevision += 1
        routes = mapOf("revision" to routeRevision, "routes" to next, "current" to current)
        emit("audioRoutesChanged", routes)
    }

    suspend fun selectRoute(id: String) {
        // Only the call that can use audio may switch routes; with none, the request fails as
        // unknown_conversation.
        val call = calls.values.firstOrNull(::canUseAudio) ?: throw IllegalStateException("unknown_conversation")
        // Ids are matched against the endpoint identifier's string form; an unmatched id is
        // rejected as invalid arguments.
        val endpoint = call.endpoints.find { it.identifier.toString() == id } ?: throw IllegalStateException("invalid_arguments")
        // The call can end while suspended waiting for its control scope, so liveness is checked
        // again after resuming.
        val controls = call.ready.await()
        requireLive(call)
        call.video.route.selected()
        checked(controls.requestEndpointChange(endpoint))
        // Checked once more because the call may have ended during the endpoint change.
        requireLive(call)
    }

    companion object {
        @Volatile private var instance: ConversationEngine? = null
        /**
         * The application context is kept so the shared instance never holds on to a shorter-lived
         * Context.
         */
        fun get(context: Context): ConversationEngine = instance ?: synchronized(this) {
            instance ?: ConversationEngine(context.applicationContext).also { instance = it }
        }
    }

    internal enum class Placement { PENDING, SUCCEEDED, FAILED }

    private class CommandOutcomeCapture : AbstractCoroutineContextElement(Key) {
        var rejection: ConversationFailure? = null
        companion object Key : CoroutineContext.Key<CommandOutcomeCapture>
    }
}
