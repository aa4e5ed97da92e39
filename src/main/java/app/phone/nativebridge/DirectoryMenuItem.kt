/*
 * Menu entry whose icon defaults to menuIcon's choice for its id.
 */
package app.phone.nativebridge

import androidx.annotation.DrawableRes

data class DirectoryMenuItem(
    val id: String,
    val title: String,
    val enabled: Boolean = true,
    @param:DrawableRes val icon: Int = menuIcon(id),
)
