package app.phone.nativebridge

import java.io.IOException

internal object PhoneCallerName {
  /**
   * Keep real names, scrub only names whose digits equal the number's digits.
   */
  @Throws(IOException::class)
  fun display(raw: String?, number: String?): String? {
    // Names longer than 80 characters are dropped, not shortened.
    val name = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
    val onlyDigits = name.filter(Char::isDigit)
    val n = number.orEmpty().filter(Char::isDigit)
    // For example, "+1 555 0100" against number "15550100" gives null.
    return name.takeUnless { onlyDigits.isNotEmpty() && onlyDigits == n }
  }
}
