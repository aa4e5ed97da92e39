// Stand-in for Android's contacts provider (see README): Robolectric has none. Raw contacts and
// their data rows live in an in-memory SQLite database that answers the app's queries (raw
// contacts, data, a contact's photo); the launcher and the tests install it as a device has it.
package com.rentetro.phone.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

class ContactsProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase
  private val uris = UriMatcher(UriMatcher.NO_MATCH).apply {
    addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
    addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT)
    addURI(ContactsContract.AUTHORITY, "data", DATA)
    addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO)
  }

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    // Each raw contact is its own aggregate contact; version grows with each change to its data.
    db.execSQL(
      "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, " +
        "account_type TEXT, display_name TEXT, deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)",
    )
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1, data2, data3, data15)")
    return true
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
    when (uris.match(uri)) {
      RAW_CONTACTS -> db.query("raw_contacts", projection, selection, args, null, null, sort)
      RAW_CONTACT -> db.query("raw_contacts", projection, "_id=?", arrayOf(uri.lastPathSegment), null, null, sort)
      DATA -> db.query("data", projection, selection, args, null, null, sort)
      PHOTO -> db.rawQuery(
        "SELECT data15 AS ${Photo.PHOTO} FROM data WHERE mimetype=? AND raw_contact_id IN " +
          "(SELECT _id FROM raw_contacts WHERE contact_id=? AND deleted=0)",
        arrayOf(Photo.CONTENT_ITEM_TYPE, uri.pathSegments[1]),
      )
      else -> null
    }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    val row = ContentValues(values)
    return when (uris.match(uri)) {
      RAW_CONTACTS -> {
        val id = db.insertOrThrow("raw_contacts", null, row)
        db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=? AND contact_id IS NULL", arrayOf(id))
        ContentUris.withAppendedId(uri, id)
      }
      DATA -> {
        val rawId = row.getAsLong("raw_contact_id")
        val id = db.insertOrThrow("data", null, row)
        // The structured name gives the raw contact its display name, as the provider computes it.
        if (row.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
          db.execSQL("UPDATE raw_contacts SET display_name=? WHERE _id=?", arrayOf(row.getAsString("data1"), rawId))
        }
        db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE _id=?", arrayOf(rawId))
        ContentUris.withAppendedId(uri, id)
      }
      else -> null
    }
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun getType(uri: Uri): String? = null

  companion object {
    private const val RAW_CONTACTS = 1
    private const val RAW_CONTACT = 2
    private const val DATA = 3
    private const val PHOTO = 4

    /** Registers a new, empty provider under the contacts authority. */
    fun install(): ContactsProvider = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
  }
}
