package app.phone.nativebridge

/** One filter chip: its filter id and its label. Lists of them compare by value. */
data class DirectoryFilterValue(val id: String, val label: String)
