/*
 * DTMF keys with their numeric codes and characters, plus a parser for digit strings.
 */
package expo.modules.callkittelecom.conversations

enum class NativeDtmfDigit(val code: Int, val digit: String) {
    ZERO(0, "0"), ONE(1, "1"), TWO(2, "2"), THREE(3, "3"), FOUR(4, "4"),
    FIVE(5, "5"), SIX(6, "6"), SEVEN(7, "7"), EIGHT(8, "8"), NINE(9, "9"),
    STAR(10, "*"), HASH(11, "#"), A(12, "A"), B(13, "B"), C(14, "C"), D(15, "D");

    companion object {
        /**
         * Matching is case-insensitive, e.g. "1#b" gives ONE, HASH, B; an empty string or any
         * unknown character throws invalid_arguments.
         */
        fun parse(digits: String): List<NativeDtmfDigit> {
            if (digits.isEmpty()) throw IllegalArgumentException("invalid_arguments")
            return digits.map { digit -> entries.firstOrNull { it.digit.single() == digit.uppercaseChar() }
                ?: throw IllegalArgumentException("invalid_arguments") }
        }
    }
}
