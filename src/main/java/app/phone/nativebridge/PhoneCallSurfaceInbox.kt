package app.phone.nativebridge

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call-surface actions the owner took natively (not now, listen, join, reply:N), kept in a
 * no-backup file until JS acknowledges each one, and told to the listener as they arrive.
 */
internal object PhoneCallSurfaceInbox {
  private const val FILE = "phone-call-surface-actions"
  @Volatile private var listener: ((Map<String, Any?>) -> Unit)? = null

  fun setListener(next: ((Map<String, Any?>) -> Unit)?) {
    listener = next
  }

  @Synchronized
  fun enqueue(context: Context, token: String, callId: String, requestId: String?) {
    val entry = mapOf(
      "id" to UUID.randomUUID().toString(),
      "action" to token,
      "callId" to callId,
      "requestId" to requestId,
      "at" to System.currentTimeMillis().toDouble(),
    )
    save(context, pending(context) + entry)
    PhonePush.main { listener?.invoke(entry) }
  }

  /** Oldest first; an unreadable file reads as empty. */
  @Synchronized
  fun pending(context: Context): List<Map<String, Any?>> = runCatching {
    val array = JSONArray(String(PhoneNoBackupFile(context, FILE).read() ?: return emptyList(), Charsets.UTF_8))
    List(array.length()) { index ->
      val item = array.getJSONObject(index)
      item.keys().asSequence().associateWith { key -> item.get(key).takeIf { it != JSONObject.NULL } }
    }
  }.getOrDefault(emptyList())

  @Synchronized
  fun acknowledge(context: Context, id: String) {
    save(context, pending(context).filter { it["id"] != id })
  }

  private fun save(context: Context, entries: List<Map<String, Any?>>) {
    val file = PhoneNoBackupFile(context, FILE)
    if (entries.isEmpty()) file.delete()
    else file.write(JSONArray(entries.map { JSONObject(it) }).toString().toByteArray(Charsets.UTF_8))
  }
}
