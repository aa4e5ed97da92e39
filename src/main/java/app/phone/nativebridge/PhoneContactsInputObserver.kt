/*
 * Callbacks that the input module invokes on registered views for changes, actions and menu
 * requests.
 */
package app.phone.nativebridge

internal interface PhoneContactsInputObserver {
  fun contactsInputDidChange()

  fun contactsInputAction(owner: PhoneContactsInputOwner, nativeTag: Int, action: String)

  fun contactsInputMenu(owner: PhoneContactsInputOwner, nativeTag: Int): List<DirectoryMenuItem>
}
