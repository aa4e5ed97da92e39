package app.phone.nativebridge

/** The owner record that answering claims a call with. */
internal object PhoneTokenStore {
  /** Reads the stored enrollment; call on a background thread. */
  fun readOwnerRecord(): PhoneDeviceEnrollmentStore.Record? =
    PhoneDeviceEnrollmentStore(PhoneV2Calls.application).load()
}
