/*
 * Parses an untyped map into a validated caller with a phone, email or generic handle. It then
 * renders that caller back out as a payload map, a participant map or a URI. Phone numbers are
 * canonicalised to '+' plus digits, and text fields are trimmed of foundation whitespace and then
 * checked for control and format characters. Any rule that fails makes parse return null rather
 * than throw.
 */
package expo.modules.callkittelecom.conversations

import android.icu.text.BreakIterator
import android.net.Uri
import android.os.Build
import java.util.Locale

/**
 * The private constructor means instances come only from parse, so every field has already passed
 * its validation.
 */
class NativeCaller private constructor(
    val handleType: HandleType,
    // Trimmed handle; phone numbers are '+' followed by digits, separators removed.
    val value: String,
    // Trimmed of foundation whitespace at the edges only.
    val displayName: String,
    val hostContactID: String?,
) {
    /**
     * The handleType is written as its wireValue, which is the exact string parse matches on. The
     * hostContactID key is left out entirely when it is null rather than stored as null.
     */
    fun asPayload(): Map<String, Any?> =
        buildMap {
            put("handleType", handleType.wireValue)
            put("value", value)
            put("displayName", displayName)
            hostContactID?.let { put("hostContactID", it) }
        }

    // The participant id falls back to the raw handle when no host contact id is known.
    fun asParticipant(): Map<String, Any?> =
        buildMap {
            put("id", hostContactID ?: value)
            put("displayName", displayName)
            // GENERIC handles add neither a phoneNumber nor an email key.
            when (handleType) {
                HandleType.PHONE -> put("phoneNumber", value)
                HandleType.EMAIL -> put("email", value)
                HandleType.GENERIC -> Unit
            }
        }

    fun address(): Uri =
        when (handleType) {
            HandleType.PHONE -> Uri.fromParts("tel", value, null)
            HandleType.EMAIL -> Uri.fromParts("mailto", value, null)
            HandleType.GENERIC -> Uri.fromParts("sip", value, null)
        }

    // On Oreo and Oreo MR1 every handle is addressed with the sip scheme.
    fun coreAddress(sdkInt: Int = Build.VERSION.SDK_INT): Uri {
        // The default argument reads the running device's level; callers can pass another level to
        // pick the scheme for it.
        if (sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1) return Uri.fromParts("sip", value, null)
        return address()
    }

    /**
     * The wireValue is the string asPayload writes and parse compares against.
     */
    enum class HandleType(
        val wireValue: String,
    ) {
        PHONE("phone"),
        EMAIL("email"),
        GENERIC("generic"),
    }

    companion object {
        fun parse(raw: Map<*, *>): NativeCaller? {
            // The raw value must equal a wireValue exactly, so a missing, differently cased or
            // non-string handleType yields null.
            val type = HandleType.entries.firstOrNull { it.wireValue == raw["handleType"] } ?: return null
            // Trimming happens before validation, so "  Ann " becomes "Ann", while an
            // all-whitespace name trims to empty and validText rejects it.
            val displayName = trimFoundation(raw["displayName"] as? String ?: return null)
            if (!validText(displayName)) return null
            val rawValue = trimFoundation(raw["value"] as? String ?: return null)
            val value =
                when (type) {
                    HandleType.PHONE -> {
                        // Only space, parentheses, hyphen and dot are stripped. Example: "+1 (555)
                        // 123-4567" becomes "+15551234567"; an inner tab survives and fails the
                        // digit check.
                        val canonical = rawValue.filterNot { it in " ()-." }
                        if (!canonical.startsWith('+')) return null
                        val digits = canonical.drop(1)
                        // After the '+', 2 to 15 digits are required with no leading zero.
                        // "+15551234567" has 11 digits starting with 1 and passes, while "+0123"
                        // and "+1" are rejected.
                        if (digits.length !in 2..15 || digits[0] !in '1'..'9' || !digits.all { it in '0'..'9' }) return null
                        canonical
                    }
                    HandleType.EMAIL -> {
                        // The address is kept as trimmed, with no case folding.
                        if (!validText(rawValue) || !validEmail(rawValue)) return null
                        rawValue
                    }
                    HandleType.GENERIC -> {
                        if (!validText(rawValue)) return null
                        rawValue
                    }
                }
            val hostContactID =
                when (val raw = raw["hostContactID"]) {
                    null -> null
                    !is String -> return null
                    else -> trimFoundation(raw).takeIf { validText(it) } ?: return null
                }
            return NativeCaller(type, value, displayName, hostContactID)
        }

        // Rejects empty text and text containing control or format characters.
        private fun validText(value: String) = value.isNotEmpty() && value.codePoints().noneMatch {
            Character.getType(it) == Character.CONTROL.toInt() ||
                Character.getType(it) == Character.FORMAT.toInt()
        }

        // Requires exactly one '@' grapheme, neither first nor last, and no whitespace.
        private fun validEmail(value: String): Boolean {
            // Whitespace anywhere fails, not only at the edges, since the value was already
            // trimmed.
            if (value.codePoints().anyMatch(::foundationWhitespace)) return false
            // Walking grapheme clusters means an '@' joined with a following combining mark forms
            // a longer cluster. That cluster is not counted as an '@'.
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(value)
            var start = iterator.first()
            var atIndex = -1
            while (true) {
                val end = iterator.next()
                // Example: "a@b" gives atIndex 1 and lastIndex 2, so it is valid. "@b" gives
                // atIndex 0 and "ab" gives -1, so both fail.
                if (end == BreakIterator.DONE) return atIndex > 0 && atIndex < value.lastIndex
                if (end == start + 1 && value[start] == '@') {
                    // A second standalone '@' fails at once.
                    if (atIndex != -1) return false
                    atIndex = start
                }
                start = end
            }
        }

        /**
         * Checking single UTF-16 chars is enough here, because every code point
         * foundationWhitespace accepts lies in the Basic Multilingual Plane.
         */
        private fun trimFoundation(value: String): String {
            var start = 0
            var end = value.length
            while (start < end && foundationWhitespace(value[start].code)) start++
            while (end > start && foundationWhitespace(value[end - 1].code)) end--
            return value.substring(start, end)
        }

        private fun foundationWhitespace(codePoint: Int) =
            codePoint in 9..13 || codePoint == 0x20 || codePoint == 0x85 || codePoint == 0xA0 ||
                codePoint == 0x1680 || codePoint in 0x2000..0x200B || codePoint == 0x2028 ||
                codePoint == 0x2029 || codePoint == 0x202F || codePoint == 0x205F || codePoint == 0x3000
    }
}
