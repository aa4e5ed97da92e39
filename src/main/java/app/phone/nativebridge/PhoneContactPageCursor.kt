/*
 * Encodes an import paging position as "stamp:lastRawId". For example, next("s1", 42, true) gives
 * "s1:42", and offset("s1:42", "s1") returns 42. A null cursor starts at 0, and a cursor carrying
 * another stamp or a negative or non-numeric offset is rejected.
 */
package app.phone.nativebridge

object PhoneContactPageCursor {
    fun offset(cursor: String?, stamp: String): Long {
        if (cursor == null) return 0
        val parts = cursor.split(":", limit = 2)
        require(parts.size == 2 && parts[0] == stamp) {
            "Contacts changed during import. Import again."
        }
        val value = parts[1].toLongOrNull()
        require(value != null && value >= 0) { "Invalid contacts cursor." }
        return value
    }

    fun next(stamp: String, lastRawId: Long?, hasMore: Boolean): String? {
        if (!hasMore) return null
        require(lastRawId != null && lastRawId > 0) { "The contacts page did not advance." }
        return "$stamp:$lastRawId"
    }
}
