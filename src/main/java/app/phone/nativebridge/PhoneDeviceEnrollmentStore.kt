package app.phone.nativebridge

import android.content.Context
import org.json.JSONObject

/**
 * The device's calling enrollment, kept in no-backup storage so it never leaves the device in a
 * backup.
 */
class PhoneDeviceEnrollmentStore(context: Context) {
  /** The owner this device takes calls for, and the credential the call-control server issued. */
  data class Record(
    val accountId: String,
    val deviceId: String,
    val endpoint: String,
    val authorization: String? = null,
    /** Epoch milliseconds; the credential is void from then on. */
    val expiresAt: Long = 0,
    val generation: Long = 0,
    /** The last media status a call reported under this record. */
    val status: String? = null,
  ) {
    val hasCredential: Boolean get() = !authorization.isNullOrBlank() && expiresAt > System.currentTimeMillis()
    val baseUrl: String get() = endpoint
    val token: String get() = authorization.orEmpty()

    fun encode(): ByteArray = JSONObject()
      .put("accountId", accountId).put("deviceId", deviceId).put("endpoint", endpoint)
      .put("authorization", authorization).put("expiresAt", expiresAt).put("generation", generation)
      .put("status", status).toString().toByteArray()

    companion object {
      /**
       * Reads an enrollment token: a JSON object with accountId, deviceId and endpoint, and the
       * optional authorization, expiresAt (epoch ms) and generation. Anything else throws.
       */
      fun decode(bytes: ByteArray): Record {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        fun text(name: String) = json.optString(name).takeIf { json.has(name) && !json.isNull(name) && it.isNotBlank() }
        return Record(
          text("accountId") ?: error("Missing accountId"),
          text("deviceId") ?: error("Missing deviceId"),
          text("endpoint") ?: error("Missing endpoint"),
          text("authorization"),
          json.optLong("expiresAt", 0),
          json.optLong("generation", 0),
          text("status"),
        )
      }
    }
  }

  private val file = PhoneNoBackupFile(context, FILE)

  /** Null when nothing is stored or the stored data cannot be read. */
  fun load(): Record? = file.read()?.let { runCatching { Record.decode(it) }.getOrNull() }

  /** True once the record is on disk. */
  fun save(record: Record): Boolean = runCatching { file.write(record.encode()) }.isSuccess

  fun clear() = file.delete()

  /** True when enrollment data is on disk, readable or not. */
  fun stored(): Boolean = file.read() != null

  companion object {
    private const val FILE = "phone-device-enrollment"

    /** The record with the media status a call reached; the stored enrollment follows it. */
    fun advanceRecord(context: Context, record: Record, status: String): Record {
      val advanced = record.copy(status = status)
      val store = PhoneDeviceEnrollmentStore(context)
      if (store.load()?.authorization == record.authorization) store.save(advanced)
      return advanced
    }
  }
}
