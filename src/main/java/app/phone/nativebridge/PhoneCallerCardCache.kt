package app.phone.nativebridge

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Phone-directory cards kept in a no-backup file and cached in memory.
 */
object PhoneCallerCardCache {
  data class Card(
    val number: String,
    val name: String,
    val favourite: Boolean = false,
    val group: String? = null,
    val note: String? = null,
    val noteAt: Long? = null,
    val rings: List<Long> = emptyList(),
  )

  private const val FILE = "phone-caller-cards"
  private const val LIMIT = 80

  @Volatile private var cards: List<Card>? = null
  private val gson = Gson()
  private val type: Type = object : TypeToken<List<Map<String, Any?>>>() {}.type

  /**
   * Stores an empty list by deleting the file. The cache is set only after the file step returns,
   * so a throw there leaves the old cards in memory. It holds the loader's lock, so a load that
   * read the file before this write cannot put the old cards back after it.
   */
  @Synchronized
  fun write(context: Context, raw: List<Any?>) {
    val value = parse(raw)
    val file = PhoneNoBackupFile(context.applicationContext, FILE)
    if (value.isEmpty()) file.delete() else file.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
    cards = value
  }

  fun parse(raw: List<Any?>): List<Card> =
    raw.mapNotNull { item ->
      val map = item as? Map<*, *> ?: return@mapNotNull null
      // A card needs at least 5 digits in its number, or it is dropped.
      val number = text(map, "number", 32)?.takeIf { digits(it).length >= 5 } ?: return@mapNotNull null
      val name = text(map, "name", 80) ?: number
      Card(
        number = number,
        name = name,
        favourite = map["favourite"] == true,
        group = text(map, "group", 40),
        note = text(map, "note", 160),
        noteAt = (map["noteAt"] as? Number)?.toLong(),
        rings = ((map["rings"] as? List<*>) ?: emptyList<Any?>())
          .mapNotNull { (it as? Number)?.toLong() }
          .take(5),
      )
    }.take(LIMIT)

  private fun text(map: Map<*, *>, key: String, max: Int): String? =
    (map[key] as? String)?.trim()?.takeIf(String::isNotEmpty)?.take(max)

  fun lookup(context: Context, number: String?): Card? {
    val query = digits(number.orEmpty())
    if (query.length < 5) return null
    // Exact digit match first. Otherwise, when both sides have at least 9 digits, compare the last
    // 9. For example, "0123456789" matches a stored "+44 123456789".
    return all(context).firstOrNull { digits(it.number) == query } ?:
      if (query.length >= 9) all(context).firstOrNull {
        digits(it.number).let { stored -> stored.length >= 9 && stored.endsWith(query.takeLast(9)) }
      } else null
  }

  fun preload(context: Context) { all(context) }

  /**
   * Lookup against the in-memory cache only; this does not load it.
   */
  fun peek(number: String?): Card? {
    val query = digits(number.orEmpty())
    if (query.length < 5) return null
    val cached = cards.orEmpty()
    return cached.firstOrNull { digits(it.number) == query }
      ?: if (query.length >= 9) cached.firstOrNull {
        digits(it.number).let { stored -> stored.length >= 9 && stored.endsWith(query.takeLast(9)) }
      } else null
  }

  private fun all(context: Context): List<Card> {
    cards?.let { return it }
    // Double-checked: the volatile read skips the lock once loaded, and the lock stops two threads
    // loading at once.
    return synchronized(this) {
      // An empty result from a failed load is cached too, so the file is not read again until
      // write.
      cards ?: loadCards(context).also { cards = it }
    }
  }

  private fun loadCards(context: Context): List<Card> =
    runCatching {
      PhoneNoBackupFile(context.applicationContext, FILE).read()?.let { bytes ->
        parse(gson.fromJson<List<Any?>>(String(bytes, Charsets.UTF_8), type))
      } ?: emptyList()
    }.getOrDefault(emptyList())

  private fun digits(value: String) = value.filter(Char::isDigit)
}
