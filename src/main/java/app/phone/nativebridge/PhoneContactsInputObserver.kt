package app.phone.nativebridge

import androidx.annotation.DrawableRes

internal data class DirectoryMenuItem(
  val id: String,
  val title: String,
  val enabled: Boolean,
  @param:DrawableRes val icon: Int = menuIcon(id),
)

internal interface PhoneContactsInputObserver {
  fun contactsInputDidChange()

  fun contactsInputAction(owner: PhoneContactsInputOwner, nativeTag: Int, action: String)

  fun contactsInputMenu(owner: PhoneContactsInputOwner, nativeTag: Int): List<DirectoryMenuItem>
}
