/*
 * Holds a contact name and number, where reviewed() trims the name and requires 1 to 200
 * characters. It also requires a '+' followed by 2 to 15 digits with a non-zero first digit, and
 * anything else throws IllegalArgumentException.
 */
package app.phone.nativebridge

data class PhoneContactDraft(
    val name: String,
    val number: String,
) {
    companion object {
        fun reviewed(name: String, number: String): PhoneContactDraft {
            val cleanedName = name.trim()
            require(
                cleanedName.isNotEmpty() &&
                    cleanedName.length <= 200 &&
                    number.matches(Regex("^\\+[1-9][0-9]{1,14}$")),
            ) {
                "Review the name and international phone number before opening Contacts."
            }
            return PhoneContactDraft(cleanedName, number)
        }
    }
}
