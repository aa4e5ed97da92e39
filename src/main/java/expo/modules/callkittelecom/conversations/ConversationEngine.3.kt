package expo.modules.callkittelecom.conversations

import android.content.Context
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ConversationEngine(
  private val startsMainDispatcher: Boolean = true,
  context: Context? = null,
  private val automatic: AutomaticBindings? = null,
) {
  /**
   * A context is required only when automatic bindings are supplied; without bindings a missing
   * context is tolerated here.
   */
  private val runtimeContext: Context? = context ?: if (automatic != null) {
    throw NativeInternal("conversation")
  } else {
    null
  }
  private val appContext get() = runtimeContext ?: throw NativeInternal("conversation")

  private val supervisor = SupervisorJob()
  val jobs = CoroutineScope(supervisor)

  private val identities = NativeIdentityReservations()
  internal val calls = LinkedHashMap<String, Call>()
  private val operationOutcomes = ConversationOperations()
  private val retiredIds = HashSet<String>()

  private val faultStore =
    ConversationRecoveryStore(appContext.applicationContext.getSharedPreferences("expo-callkit-telecom-faults", Context.MODE_PRIVATE))

  /**
   * The first argument is the replay count, so every emitted event is retained and replayed to
   * each new collector.
   */
  val events = MutableSharedFlow<NativeCallEvent>(Int.MAX_VALUE)

  private suspend fun systemCommand(
    id: String,
    action: SystemCommandAction,
    source: SystemCommandSource,
    ending: Boolean = false,
    propagateFailure: Boolean = false,
    command: suspend () -> Unit,
  ) = jobs.async {
    var failure: Exception? = null
    // The command's failure comes back as a value rather than being thrown, so the outcome is
    // always observed first; it is rethrown only when propagateFailure is set.
    val job = jobs.async {
      failure = acceptedCommand(id, ending, command)
    }
    val outcome = ConversationControls.systemCommandOutcomes.observe(id, action, source, job)
    if (propagateFailure) {
      failure?.let { throw it }
    }
    outcome
  }.await()

  internal suspend fun coreCommand(
    id: String,
    action: NativePerformedAction,
    command: suspend () -> Unit,
  ) {
    val current = call(id)
    // The state already matches and no receipt of this kind is pending, so the command runs directly.
    val alreadyReflected = when (action) {
      // Answer counts as already applied once the status has left "ringing".
      NativePerformedAction.Answer -> current.state["status"] != "ringing"
      is NativePerformedAction.Hold -> {
        (current.state["status"] == "held") == action.held && current.receipts.keys.none { it is NativePerformedAction.Hold }
      }
      is NativePerformedAction.Mute -> {
        current.state["isMuted"] == action.muted && current.receipts.keys.none { it is NativePerformedAction.Mute }
      }
      else -> false
    }
    if (reusableReceipt(current, action) != null || alreadyReflected) {
      return command()
    }
    val systemAction = when {
      action == NativePerformedAction.Answer -> SystemCommandAction.ANSWER
      // Ending a call that is still ringing is reported to the system as a decline.
      action == NativePerformedAction.End -> if (current.state["status"] == "ringing") {
        SystemCommandAction.DECLINE
      } else {
        SystemCommandAction.END
      }
      action is NativePerformedAction.Hold -> SystemCommandAction.HOLD
      action is NativePerformedAction.Mute -> SystemCommandAction.MUTE
      else -> error("unsupported")
    }
    systemCommand(
      id,
      systemAction,
      SystemCommandSource.TELECOM,
      ending = action == NativePerformedAction.End,
      propagateFailure = true,
    ) { command() }
  }

  /**
   * The identity check means a newer call registered under the same id makes this instance no
   * longer live.
   */
  internal fun live(current: Call) = calls[current.state["id"] as String] === current &&
    identities.isCurrent(current.reservation) &&
    !current.terminal &&
    !current.ending &&
    !current.localEndPending &&
    current.incoming?.intent == null

  internal fun requireLive(current: Call) {
    if (!live(current)) {
      error("unknown_conversation")
    }
  }

  internal suspend fun control(id: String): CallControlScope {
    val current = call(id)
    if (!current.admitted) {
      error("invalid_arguments")
    }
    val scope = current.ready.await()
    // Liveness is checked again because the call may have ended while waiting for readiness.
    requireLive(current)
    return scope
  }

  internal fun checked(result: CallControlResult) {
    if (result is CallControlResult.Error) {
      throw ConversationFailure("conversation", result.errorCode)
    }
  }

}
