/*
 * Reads device contacts from the Android contacts provider in ascending raw-contact id order,
 * either as one bounded batch or as a cursor-driven page. Each read first lists non-deleted raw
 * contacts after a given id, then fetches their phone and email rows in batches and attaches them
 * to the matching Contact. Paging wraps the read in two SHA-256 stamps of every live raw contact
 * id and version, and rejects the page when the stamps differ. The stamp and the last raw id of
 * the page feed the next cursor, and Contact.toMap gives each contact's outward shape.
 */
package app.phone.nativebridge

import android.content.ContentResolver
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.security.MessageDigest

internal class PhoneContactReader(private val resolver: ContentResolver) {
  /**
   * Starts after id 0, so this returns the first contacts up to limit, with truncated set when
   * more remain.
   */
  fun read(limit: Int): Snapshot {
    require(limit in 1..10_000) { "Contact limit must be an integer from 1 to 10000." }
    return readPage(size = limit, after = 0)
  }

  fun page(size: Int, cursor: String?): Page {
    require(size in 1..10_000) { "Contact page size must be an integer from 1 to 10000." }
    // Taken before and again after the read, so an insert, delete or version change in between
    // makes the page fail instead of mixing two states.
    val revision = contactsStamp()
    val snapshot = readPage(size, PhoneContactPageCursor.offset(cursor, revision))
    if (revision != contactsStamp()) {
      throw IllegalStateException("Contacts changed during import. Import again.")
    }
    return Page(
      snapshot.contacts,
      PhoneContactPageCursor.next(
        revision,
        snapshot.contacts.lastOrNull()?.rawId?.toLongOrNull(),
        snapshot.truncated,
      ),
    )
  }

  // SHA-256 over every live raw contact id and version, so changes between pages can be detected.
  private fun contactsStamp(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    resolver.query(
      RawContacts.CONTENT_URI,
      arrayOf(RawContacts._ID, RawContacts.VERSION),
      "${RawContacts.DELETED}=0",
      null,
      "${RawContacts._ID} ASC",
    )?.use { cursor ->
      while (cursor.moveToNext()) {
        // Each row adds "id:version;", for example "12:3;", and the separators keep id 1 version
        // 23 apart from id 12 version 3.
        digest.update("${cursor.getLong(0)}:${cursor.getLong(1)};".toByteArray())
      }
    } ?: throw IllegalStateException("The contacts provider did not return an inventory.")
    // Renders the 32-byte digest as 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun readPage(size: Int, after: Long): Snapshot {
    // The linked map keeps the query's ascending id order, so the snapshot list and its last
    // element follow that order.
    val byRawId = linkedMapOf<String, Contact>()
    var truncated = false
    resolver
      .query(
        RawContacts.CONTENT_URI,
        arrayOf(RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, Data.DISPLAY_NAME),
        "${RawContacts.DELETED}=0 AND ${RawContacts._ID}>?",
        arrayOf(after.toString()),
        "${RawContacts._ID} ASC",
      )
      ?.use { cursor ->
        while (byRawId.size < size && cursor.moveToNext()) {
          val rawId = checkNotNull(cursor.getString(0))
          val accountName = cursor.getString(1).orEmpty()
          val accountType = cursor.getString(2).orEmpty()
          // Length-prefixed parts keep accounts distinct, for example type "com.x" and name "a@b"
          // give "5:com.x3:a@b", and an empty type and name give "0:0:".
          byRawId[rawId] =
            Contact(
              rawId,
              "${accountType.length}:$accountType${accountName.length}:$accountName",
              accountName.ifBlank { "Device contacts" },
              cursor.getString(3).orEmpty(),
            )
        }
        // A further row beyond the page means more contacts remain.
        truncated = cursor.moveToNext()
      } ?: throw IllegalStateException("The device contacts provider did not return a result.")

    // Each query binds at most 200 ids plus the two mime types.
    byRawId.keys.chunked(200).forEach { ids ->
      val placeholders = ids.joinToString(",") { "?" }
      resolver
        .query(
          Data.CONTENT_URI,
          arrayOf(
            Data.RAW_CONTACT_ID,
            Data.MIMETYPE,
            Data.DATA1,
            Phone.TYPE,
            Phone.LABEL,
          ),
          "${Data.RAW_CONTACT_ID} IN ($placeholders) AND ${Data.MIMETYPE} IN (?,?)",
          ids.toTypedArray() +
            arrayOf(Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
          null,
        )
        ?.use { cursor ->
          while (cursor.moveToNext()) {
            // Rows for raw ids not on this page are skipped.
            val contact = byRawId[cursor.getString(0)] ?: continue
            // Null or blank values are dropped before either set sees them.
            val value = cursor.getString(2)?.takeIf(String::isNotBlank) ?: continue
            when (cursor.getString(1)) {
              Phone.CONTENT_ITEM_TYPE -> {
                // The set keeps only one copy of a number repeated on the contact.
                contact.phoneNumbers += value
                // A null type column passes null, and a label entry is added only when
                // contactPhoneLabel returns a value.
                contactPhoneLabel(if (cursor.isNull(3)) null else cursor.getInt(3), cursor.getString(4))
                  ?.let { contact.phoneLabels += mapOf("number" to value, "label" to it) }
              }
              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                contact.emailAddresses += value
            }
          }
        } ?: throw IllegalStateException("The device contacts provider did not return contact details.")
    }
    return Snapshot(byRawId.values.toList(), truncated)
  }

  /**
   * The sets start empty and are filled by readPage after the contact is created.
   */
  data class Contact(
    val rawId: String,
    val accountId: String,
    val accountLabel: String,
    val displayName: String,
    val phoneNumbers: MutableSet<String> = mutableSetOf(),
    val phoneLabels: MutableSet<Map<String, String>> = mutableSetOf(),
    val emailAddresses: MutableSet<String> = mutableSetOf(),
  ) {
    /**
     * The phoneLabels key appears only when at least one label was collected.
     */
    fun toMap(): Map<String, Any> =
      mapOf(
        "id" to "android:$rawId",
        "displayName" to displayName,
        "phoneNumbers" to phoneNumbers.toList(),
        "emailAddresses" to emailAddresses.toList(),
        "source" to
          mapOf(
            "kind" to "device",
            "accountId" to accountId,
            "accountLabel" to accountLabel,
            "recordId" to rawId,
          ),
      ) + if (phoneLabels.isEmpty()) emptyMap() else mapOf("phoneLabels" to phoneLabels.toList())
  }

  data class Snapshot(val contacts: List<Contact>, val truncated: Boolean)
  data class Page(val contacts: List<Contact>, val nextCursor: String?)
}
