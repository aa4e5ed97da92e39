/*
 * Deletes files in one directory whose names match a retired pattern and returns how many it
 * removed.
 */
package app.phone.nativebridge

import java.io.File
import java.io.IOException

internal object PhoneLegacyReplicaCleanup {
	/**
	 * Matches "owner-", 47 hex characters and ".db", ending there or followed by "-" or ".", so
	 * side files such as "owner-<47 hex>.db-wal" also match.
	 */
	private val retiredName =
		Regex("""^owner-[a-f0-9]{47}\.db(?:$|[-.])""")

	@Throws(IOException::class)
	fun remove(directory: File): Int {
		// A missing directory means nothing to remove.
		if (!directory.exists()) return 0
		val canonical = directory.canonicalFile
		val files = canonical.listFiles() ?: throw IOException("Retired replica directory unavailable")
		var incomplete = false
		val removed = files.count { file ->
			// Only plain files reached without links are deleted.
			retiredName.containsMatchIn(file.name) &&
				file.isFile &&
				file.canonicalFile == file.absoluteFile &&
				if (file.delete()) {
					true
				} else {
					incomplete = true
					false
				}
		}
		// One failed delete throws after all the other files have been tried, and the count is
		// lost.
		if (incomplete) throw IOException("Retired replica cleanup incomplete")
		return removed
	}
}
