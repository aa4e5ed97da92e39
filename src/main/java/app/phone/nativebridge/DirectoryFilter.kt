package app.phone.nativebridge

/** Directory list filter values and their validation. */
internal object DirectoryFilter {
  const val ALL = "all"
  const val FAVORITES = "favorites"
  /** Rows that have a follow-up. */
  const val FOLLOW_UP = "follow-up"
  private const val GROUP = "group:"

  fun of(favorites: Boolean): String = if (favorites) FAVORITES else ALL

  fun valid(value: String): Boolean =
      value == ALL ||
          value == FAVORITES ||
          value == FOLLOW_UP ||
          (value.startsWith(GROUP) && value.length - GROUP.length in 1..200)

  /** Predicate for a synced-snapshot row. */
  fun matches(filter: String, row: DirectoryContactValue): Boolean =
      when {
        filter == FAVORITES -> row.favorite
        filter == FOLLOW_UP -> row.hasFollowUp
        // ALL and any other value fall through and match every row.
        filter.startsWith(GROUP) -> filter.substring(GROUP.length) in row.groupIds
        else -> true
      }
}
