package app.phone.nativebridge

/**
 * Contact-key normalisation and hashing for avatar hues.
 */
internal object PhoneColors {
  const val AVATAR_HUE_COUNT = 8

  private val avatarKeySpaces = setOf(
    0x0009, 0x000a, 0x000b, 0x000c, 0x000d, 0x0020, 0x00a0, 0x1680,
    0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005, 0x2006, 0x2007,
    0x2008, 0x2009, 0x200a, 0x2028, 0x2029, 0x202f, 0x205f, 0x3000, 0xfeff,
  )

  /**
   * Match String.prototype.trim().replace(/\s+/gu, ' ') for contact keys.
   * Only codepoints that JS treats as whitespace participate.
   */
  fun avatarHueKey(name: String): String = buildString(name.length) {
    var pending = false
    for (ch in name) {
      val code = ch.code
      if (code in avatarKeySpaces) {
        // Leading spaces are skipped, and trailing ones are dropped because pending is only
        // written before a later character. For example, "  Ann \t Lee " becomes "Ann Lee".
        if (isNotEmpty()) pending = true
        continue
      }
      if (pending) append(' ')
      append(ch)
      pending = false
    }
  }

  // 32-bit FNV-1a over UTF-16 code units, reduced to a hue bucket.
  fun avatarHueIndex(key: String): Int {
    var hash = 0x811c9dc5.toInt()
    for (ch in key) hash = (hash xor ch.code) * 0x01000193
    // The mask treats the hash as unsigned; a negative Int would give a negative index.
    return ((hash.toLong() and 0xffff_ffffL) % AVATAR_HUE_COUNT).toInt()
  }
}
