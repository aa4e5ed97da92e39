/*
 * Holds one input state; succeeds accepts a higher sequence, or the same sequence with equal
 * query, favorites and filter, and ignores editing.
 */
package app.phone.nativebridge

internal data class PhoneContactsInputSnapshot(
  val sequence: Long,
  val query: String,
  val favorites: Boolean,
  val editing: Boolean = false,
  val filter: String = DirectoryFilter.of(favorites)
) {
  fun succeeds(previous: PhoneContactsInputSnapshot): Boolean =
    sequence > previous.sequence || (
      sequence == previous.sequence &&
        query == previous.query &&
        favorites == previous.favorites &&
        filter == previous.filter
      )
}
