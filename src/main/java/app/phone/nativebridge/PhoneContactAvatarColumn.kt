/*
 * Sizes a column of round contact avatars so the widest initials fit, never going below a given
 * minimum diameter. The measure call remembers the list reference, the minimum and the padding it
 * last used, and it returns false without measuring when all three repeat. invalidate forgets the
 * list so the next measure runs again. clear also zeroes the diameter, so the next measure reports
 * a change.
 */
package app.phone.nativebridge

import kotlin.math.ceil

internal class PhoneContactAvatarColumn {
    var diameter = 0
        private set

    private var rows: List<DirectoryContactValue>? = null
    private var minimum = 0
    private var padding = 0

    /** Fits the column to the widest initials; returns whether the diameter changed. */
    fun measure(
        source: List<DirectoryContactValue>,
        minimumDiameter: Int,
        horizontalPadding: Int,
        measureText: (String) -> Float,
    ): Boolean = measure(source, minimumDiameter, horizontalPadding, { true }, measureText)

    fun measure(
        source: List<DirectoryContactValue>,
        minimumDiameter: Int,
        horizontalPadding: Int,
        include: (DirectoryContactValue) -> Boolean,
        measureText: (String) -> Float,
    ): Boolean {
        // The list is compared by reference, so a list changed in place under the same reference
        // is skipped until invalidate or clear runs.
        if (
            rows === source &&
            minimum == minimumDiameter &&
            padding == horizontalPadding
        ) return false
        // Each distinct initials string counts once as its rounded-up text width plus padding. For
        // example, with a minimum of 40, "AL" measuring 30.2 and padding 16 gives 31 + 16 = 47.
        // With no included contacts the result is the minimum.
        val measured = source.asSequence()
            .filter(include)
            .map { contact -> initials(contact.name) }
            .distinct()
            .fold(minimumDiameter) { width, text ->
                maxOf(width, ceil(measureText(text)).toInt() + horizontalPadding)
            }
        rows = source
        minimum = minimumDiameter
        padding = horizontalPadding
        val changed = diameter != measured
        diameter = measured
        return changed
    }

    fun invalidate() {
        rows = null
    }

    fun clear() {
        rows = null
        diameter = 0
    }

    companion object {
        private val nameParts = Regex("\\s+")

        /**
         * Takes the first code point of up to two whitespace-separated words and uppercases them,
         * so "  ada lovelace king" becomes "AL". A blank name splits to one empty part and gives
         * "".
         */
        fun initials(name: String): String = name
            .trim()
            .split(nameParts)
            .take(2)
            .joinToString("") {
                if (it.isEmpty()) "" else it.substring(0, it.offsetByCodePoints(0, 1))
            }
            .uppercase()
    }
}
