package app.phone.nativebridge

/**
 * An input state supplied by the host for a native directory view, bound to
 * an owner, a native tag and a contacts input snapshot.
 */
internal data class PhoneDirectoryExternalInput(
    val owner: PhoneContactsInputOwner,
    val nativeTag: Int,
    val state: PhoneContactsInputSnapshot,
) {
    /**
     * The physical snapshot must match sequence, query, favorites and filter exactly.
     */
    fun renders(physical: PhoneContactsInputSnapshot?): Boolean =
        physical != null &&
            physical.sequence == state.sequence &&
            physical.query == state.query &&
            physical.favorites == state.favorites &&
            physical.filter == state.filter

    /**
     * The physical snapshot may be at or past this sequence, but must succeed any previous
     * snapshot.
     */
    fun accepts(
        physical: PhoneContactsInputSnapshot?,
        previous: PhoneContactsInputSnapshot?,
    ): Boolean = physical != null && physical.sequence >= state.sequence &&
        (previous == null || physical.succeeds(previous))

    companion object {
        fun decode(value: Map<*, *>?, scope: Any?): PhoneDirectoryExternalInput? {
            value ?: return null
            val strings = value.entries.associate { (key, item) -> key.toString() to item }
            val owner = PhoneContactsInputOwner.decode(strings)
                ?.takeIf { it.scope == scope } ?: return null
            val nativeTag = PhoneDirectorySession.safeInteger(value["nativeTag"])
                ?.takeIf { it in 1..Int.MAX_VALUE } ?: return null
            val sequence = PhoneDirectorySession.safeInteger(value["eventSequence"]) ?: return null
            val query = value["query"] as? String ?: return null
            val favorites = value["favoritesOnly"] as? Boolean ?: return null
            // A supplied filter is kept only if it is valid and agrees with the favorites flag.
            val filter = (value["filter"] as? String)?.takeIf {
                // For example, "favorites" with favoritesOnly false is dropped, and the filter is
                // rebuilt from the flag.
                DirectoryFilter.valid(it) && (it == "favorites") == favorites
            } ?: DirectoryFilter.of(favorites)
            return PhoneDirectoryExternalInput(
                owner = owner,
                nativeTag = nativeTag.toInt(),
                state = PhoneContactsInputSnapshot(sequence, query, favorites, filter = filter),
            )
        }
    }
}
