/*
 * Turns an Android contact phone type code, and an optional custom label, into short lowercase
 * display text for the number.
 */
package app.phone.nativebridge

import android.provider.ContactsContract

/**
 * Covers the standard phone type codes except TYPE_CUSTOM, which contactPhoneLabel handles
 * separately, so a lookup of the custom code alone never yields text.
 */
private val phoneTypeLabels = mapOf(
    ContactsContract.CommonDataKinds.Phone.TYPE_HOME to "home",
    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE to "mobile",
    ContactsContract.CommonDataKinds.Phone.TYPE_WORK to "work",
    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK to "work fax",
    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME to "home fax",
    ContactsContract.CommonDataKinds.Phone.TYPE_PAGER to "pager",
    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER to "other",
    ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK to "callback",
    ContactsContract.CommonDataKinds.Phone.TYPE_CAR to "car",
    ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN to "company main",
    ContactsContract.CommonDataKinds.Phone.TYPE_ISDN to "isdn",
    ContactsContract.CommonDataKinds.Phone.TYPE_MAIN to "main",
    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX to "other fax",
    ContactsContract.CommonDataKinds.Phone.TYPE_RADIO to "radio",
    ContactsContract.CommonDataKinds.Phone.TYPE_TELEX to "telex",
    ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD to "tty/tdd",
    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE to "work mobile",
    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER to "work pager",
    ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT to "assistant",
    ContactsContract.CommonDataKinds.Phone.TYPE_MMS to "mms",
)

/**
 * For TYPE_CUSTOM it returns the trimmed custom label, or null when that label is null or blank,
 * and it never falls back to a type name. For other codes the custom argument is ignored, and a
 * null or unlisted code gives null.
 */
fun contactPhoneLabel(type: Int?, custom: String?): String? {
    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
        return custom?.trim()?.takeIf(String::isNotEmpty)
    }
    return type?.let(phoneTypeLabels::get)
}
