/*
 * Holds at most one decoded row revision per view, keyed by a context that carries an accepted
 * sequence. upload rejects stale sequences and validates row ids. A repeated upload of the newest
 * context returns its existing receipt if the rows are equal. resolve hands out rows only for the
 * current receipt. release and clearStored drop the rows but keep highest, so re-uploading that
 * context then fails. retire blocks all later use.
 */
package app.phone.nativebridge

import java.util.UUID

internal class PhoneDirectoryRowStore(
    private val decode: (Map<String, Any?>) -> List<DirectoryContactValue>,
    private val counters: DirectoryCounters
) {
    private var latest: DirectoryOwnedRows? = null
    private var highest: DirectoryContext? = null
    var retired = false
        private set
    val retainedRowCount: Int get() = latest?.rows?.size ?: 0

    fun upload(raw: Map<String, Any?>): DirectoryRowReceipt {
        check(!retired) { "The native Contacts view is retired" }
        val context = requireNotNull(DirectoryRowReceipt.context(raw)) { "Invalid Contacts upload context" }
        val current = highest
        // With highest at sequence 5, sequence 6 is accepted and an identical sequence-5 context
        // replays. A different context at 5, or sequence 4, fails.
        require(current == null || context.acceptedSequence > current.acceptedSequence || context == current) {
            "Stale Contacts upload"
        }
        counters.add("snapshotDecodes")
        val rows = decode(raw).toList()
        // Ids must be non-empty and unique. Duplicates such as two rows with id "a" fail.
        require(rows.all { it.id.isNotEmpty() } && rows.map { it.id }.toSet().size == rows.size) { "Invalid Contacts rows" }
        // A repeated context must carry identical rows and gets back the same token.
        if (current == context) {
            requireNotNull(latest) { "Released Contacts revision" }; require(latest!!.rows == rows) { "A Contacts revision is immutable" }
            return latest!!.receipt
        }
        // Counted only for new revisions, while snapshotDecodes also counts replays. Sizes are
        // UTF-8 byte counts.
        counters.add("rowUploads"); counters.add("decodedRows", rows.size.toLong()); counters.add("rowUtf8Bytes", rows.sumOf {
            it.id.toByteArray().size.toLong() + it.name.toByteArray().size + it.detail.toByteArray().size +
                it.searchText.toByteArray().size
        })
        // Each new revision gets a random token, so older receipts stop resolving.
        val stored = DirectoryOwnedRows(DirectoryRowReceipt(UUID.randomUUID().toString(), context, rows.size), rows)
        latest = stored; highest = context
        return stored.receipt
    }

    fun resolve(receipt: DirectoryRowReceipt): DirectoryOwnedRows {
        val stored = requireNotNull(latest) { "Missing Contacts token" }
        check(!retired && stored.receipt == receipt && highest == receipt.context) { "Unknown Contacts token" }
        return stored
    }

    /**
     * A token from an older revision leaves the current rows in place.
     */
    fun release(token: String) { if (latest?.receipt?.token == token) latest = null }
    fun clearStored() { latest = null }
    fun retire() { retired = true; latest = null; highest = null }
}
