package app.phone.nativebridge

data class DirectoryMenuItem(
    val id: String,
    val title: String,
    val enabled: Boolean = true,
    val icon: Int = menuIcon(id),
)
