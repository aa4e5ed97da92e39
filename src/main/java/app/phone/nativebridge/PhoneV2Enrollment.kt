/*
 * Keeps the device's voice owner binding in memory, backed by PhoneDeviceEnrollmentStore, and
 * delivers the push token for it. bindOwner sets or resets the owner record. register then accepts
 * a decoded enrollment token only if it matches that owner, saves it and starts pushTokenChanged.
 * An epoch counter, raised by clear and by a credential change, lets a running delivery coroutine
 * see that it was superseded. Delivery runs on the main dispatcher with growing retry delays, and
 * settleToken records the outcome and notifies PhoneVoiceEvents.
 */
package app.phone.nativebridge

import android.content.Context
import android.util.Log
import expo.modules.kotlin.Promise
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-memory enrollment state for the V2 native client.
 */
object PhoneV2Enrollment {
  private const val TAG = "PhoneV2Enrollment"

  /**
   * Cached record, filled by load, bindOwner, register or pushTokenChanged and reset to null by
   * clear.
   */
  @Volatile var binding: PhoneDeviceEnrollmentStore.Record? = null
    private set
  /**
   * pushTokenChanged captures this value at launch; any later change makes that delivery stale.
   */
  var epoch = 0L
    private set
  private var pushRegistration: Job? = null

  /**
   * With SupervisorJob, one failed push job does not cancel the scope, and Main.immediate runs the
   * launch body at once when the caller is already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  fun load(context: Context): PhoneDeviceEnrollmentStore.Record? {
    // The in-memory binding wins, so storage is read only while it is null.
    binding?.let { return it }
    val stored = PhoneDeviceEnrollmentStore(context).load() ?: return null
    binding = stored
    return stored
  }

  fun clear(context: Context, revokePush: Boolean = true) {
    // The epoch is raised before cancelling so a delivery that resumes and checks
    // isCurrentEnrollment sees the mismatch and stops.
    epoch += 1
    pushRegistration?.cancel()
    binding = null
    PhoneDeviceEnrollmentStore(context).clear()
    if (revokePush) PhonePush.registered(context, null)
    PhoneVoiceEvents.changed()
  }

  fun bindOwner(
    context: Context,
    accountId: String,
    deviceId: String,
    endpoint: String,
  ): String {
    if (accountId.isBlank() || deviceId.isBlank()) {
      throw PhoneNativeException("OWNER_INCOMPLETE", "Voice owner identity is incomplete.")
    }
    val canonicalEndpoint = PhoneNativeControl.endpoint(context, endpoint)
    val store = PhoneDeviceEnrollmentStore(context)
    // A binding already in memory is preferred over the stored copy.
    val current = binding ?: store.load()
    // True when stored enrollment data exists but could not be loaded.
    val stored = current == null && store.stored()
    val change = PhoneOwnerBinding.change(
      previous = current,
      storedButUnreadable = stored,
      accountId = accountId,
      deviceId = deviceId,
      endpoint = canonicalEndpoint,
    )

    return when (change) {
      PhoneOwnerBinding.Change.NONE -> {
        // This also caches a record that had so far been read only from storage.
        binding = current
        PhoneVoiceEvents.changed()
        "preserved"
      }
      else -> {
        // Any other change replaces the device owner; refuse while a call is active.
        if (PhoneV2Calls.hasActiveCall()) {
          throw PhoneNativeException("VOICE_BUSY", "End your current call first.")
        }
        val revokePush = PhoneOwnerBinding.revokesPush(change)
        Log.i(TAG, "Voice owner binding reset: ${change.name.lowercase()}; push token revoked: $revokePush")
        // clear drops the old stored data and raises the epoch before the new record is written.
        clear(context, revokePush)
        binding = PhoneDeviceEnrollmentStore.Record(accountId, deviceId, canonicalEndpoint)
        // If the save fails, check throws IllegalStateException, and the new binding stays in
        // memory only.
        check(store.save(binding!!)) {
          "Phone could not bind this device securely."
        }
        PhoneVoiceEvents.changed()
        "reset"
      }
    }
  }

  fun register(context: Context, token: String, promise: Promise) {
    try {
      val pending = binding
        ?: throw PhoneNativeException("OWNER_INCOMPLETE", "Bind the calling account first.")
      // A decode failure lands in the catch below and is rejected as VOICE_CONNECT, because it is
      // not a PhoneNativeException.
      val parsed = PhoneDeviceEnrollmentStore.Record.decode(token.toByteArray())
      val candidate = parsed.copy(
        endpoint = PhoneNativeControl.endpoint(context, parsed.endpoint),
      )
      // The token must name the bound account, device and canonical endpoint and carry a
      // credential. Otherwise check throws and the promise is rejected.
      check(
        candidate.accountId == pending.accountId &&
          candidate.deviceId == pending.deviceId &&
          candidate.endpoint == PhoneOwnerBinding.canonicalEndpoint(pending.endpoint) &&
          candidate.hasCredential,
      ) { "The calling enrollment does not match this device." }
      check(PhoneDeviceEnrollmentStore(context).save(candidate)) {
        "Phone could not store the calling enrollment securely."
      }
      // Only a new authorization raises the epoch, which retires deliveries started for the old
      // credential. The flag is also passed on as renewed.
      val credentialChanged = candidate.authorization != pending.authorization
      if (credentialChanged) epoch += 1
      binding = candidate
      PhoneV2Calls.enrollmentRenewed(candidate)
      // Ask for the device's current push token before sending it.
      PhonePush.refreshToken(context)
      pushTokenChanged(context, renewed = credentialChanged)
      PhoneVoiceEvents.changed()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(
        (error as? PhoneNativeException)?.code ?: "VOICE_CONNECT",
        error.message,
        error,
      )
    }
  }

  fun rotate(context: Context, token: String, promise: Promise) {
    register(context, token, promise)
  }

  fun disconnectIfIdle(context: Context) {
    if (!PhoneV2Calls.hasActiveCall()) PhoneVoiceEvents.changed()
  }

  /**
   * Sends the current push token to the server, retrying after transient failures.
   */
  fun pushTokenChanged(context: Context, renewed: Boolean = false) {
    // Falls back to the stored enrollment and caches it.
    val active = binding ?: PhoneDeviceEnrollmentStore(context).load()?.also { binding = it }
    if (active == null || !active.hasCredential) return
    val token = PhonePush.token(context) ?: return
    if (!PhonePushConfirmation.needsSend(
        token,
        PhonePush.registeredToken(context),
        renewed,
      )
    ) return
    val enrollmentEpoch = epoch
    // A newer delivery replaces any one still running.
    pushRegistration?.cancel()
    pushRegistration = scope.launch {
      val attempts = 5
      // Each retry doubles the delay: attempts 1 to 4 wait 2, 4, 8 and 16 seconds (1000 shl
      // attempt), which is about 30 seconds of waiting across five tries.
      repeat(attempts) { attempt ->
        if (attempt > 0) delay(1000L shl attempt)
        // Sign-out, an account replacement, or a push token change supersedes
        // this delivery.
        if (!isCurrentEnrollment(enrollmentEpoch, active, context, token)) return@launch
        try {
          PhoneNativeControl.request(
            active,
            action = "register-push",
            fields = mapOf("pushToken" to token, "platform" to "android"),
          )
          // The request may have run while the enrollment or token changed, so the check is
          // repeated before the result is recorded.
          if (isCurrentEnrollment(enrollmentEpoch, active, context, token)) {
            settleToken(context, token, PhonePushConfirmation.Outcome.ACCEPTED)
          }
          return@launch
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          val outcome = PhonePushConfirmation.outcome(error)
          // Only a refusal settles; other failures retry.
          if (outcome == PhonePushConfirmation.Outcome.REFUSED) {
            if (isCurrentEnrollment(enrollmentEpoch, active, context, token)) {
              settleToken(context, token, outcome)
            }
            return@launch
          }
        }
      }
      // Reached only when every attempt failed without a refusal.
      Log.w(TAG, "Phone did not confirm the push token; the next enrollment or token change sends it again.")
    }
  }

  /**
   * All three must still hold: no clear or credential change since launch, the same authorization
   * in binding, and the same device push token.
   */
  private fun isCurrentEnrollment(
    enrollmentEpoch: Long,
    enrollment: PhoneDeviceEnrollmentStore.Record,
    context: Context,
    token: String,
  ) = enrollmentEpoch == epoch &&
    binding?.authorization == enrollment.authorization &&
    PhonePush.token(context) == token

  /**
   * Records the settled push token and notifies listeners.
   */
  private fun settleToken(
    context: Context,
    token: String,
    outcome: PhonePushConfirmation.Outcome,
  ) {
    val previous = PhonePush.registeredToken(context)
    val next = PhonePushConfirmation.settle(previous, token, outcome)
    // The token is written only when settle changes it, but listeners are notified either way.
    if (next != previous) {
      PhonePush.registered(context, next)
    }
    PhoneVoiceEvents.changed()
  }
}
