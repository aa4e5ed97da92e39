/*
 * Renders a square avatar bitmap for a call in one of three styles: an account tile when an
 * account label and color are given, a person glyph on a neutral circle when the name yields no
 * initials, or initials on a colored circle. icon only wraps bitmap. bitmap derives the initials
 * and a palette index, then returns a bitmap from a shared eight-entry LRU cache or draws a new
 * one and stores it. hue and initials are public so callers can get the same letters and index
 * without drawing.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.util.LruCache

/** Circular initials avatar icon. Takes the first letter or digit of each
 *  of the first two words of the name (e.g. "Jane Doe" -> "JD"). Names
 *  that look like numbers, or have no usable characters, get a generic
 *  person glyph instead. An optional account tile (label + color) replaces
 *  the initials avatar entirely. */
object PhoneCallAvatarIcon {
  private const val SIZE_DP = 48
  /** Rendered bitmaps keyed by (dark mode, initials, hue, account). */
  private val cache = LruCache<String, Bitmap>(8)

  fun icon(
    context: Context,
    name: String,
    tone: Int?,
    account: Pair<String, Int>? = null,
  ): Icon = Icon.createWithBitmap(bitmap(context, name, tone, account))

  fun bitmap(
    context: Context,
    name: String,
    tone: Int?,
    account: Pair<String, Int>? = null,
  ): Bitmap {
    val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
    val initials = initials(name)
    // Palette index: an explicit tone wins, else the name's hue, else 0, then clamped to 0..7, so
    // a tone of 12 uses slot 7.
    val seed = (tone ?: hue(name) ?: 0).coerceIn(0, 7)
    // Dark mode is part of the key because the resource colors differ by theme; Jane Doe with no
    // account gives "false|JD|3|null|null" when her index is 3. Cached bitmaps are handed out
    // shared, so callers must not draw on them.
    val cacheKey = "$isDark|$initials|$seed|${account?.first}|${account?.second}"
    val cached = cache.get(cacheKey)
    if (cached != null) return cached
    // Pixel size scales with density (2.0 gives 96 px) but never drops below 48.
    val size = (SIZE_DP * context.resources.displayMetrics.density).toInt().coerceAtLeast(SIZE_DP)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bounds = RectF(0f, 0f, size.toFloat(), size.toFloat())
    if (account != null) {
      // Account tile: rounded square in the account color with its label in white.
      paint.color = account.second
      val radius = size * 0.29f
      canvas.drawRoundRect(bounds, radius, radius, paint)
      drawText(canvas, account.first, size, Color.WHITE)
    } else if (initials == null) {
      paint.color = context.getColor(R.color.phone_avatar_unknown_container)
      canvas.drawOval(bounds, paint)
      val person = context.getDrawable(R.drawable.ms_person)?.mutate()
      if (person != null) {
        val inset = (size * 0.22f).toInt()
        person.setTint(context.getColor(R.color.phone_avatar_unknown_ink))
        person.setBounds(inset, inset, size - inset, size - inset)
        person.draw(canvas)
      }
    } else {
      val containers = context.resources.obtainTypedArray(R.array.phone_avatar_containers)
      val inks = context.resources.obtainTypedArray(R.array.phone_avatar_inks)
      try {
        paint.color = containers.getColor(seed, 0xFFCCCCCC.toInt())
        canvas.drawOval(bounds, paint)
        drawText(canvas, initials, size, inks.getColor(seed, 0xFF444444.toInt()))
      } finally {
        containers.recycle()
        inks.recycle()
      }
    }
    cache.put(cacheKey, output)
    return output
  }

  fun hue(name: String): Int? {
    // Number-like or letterless names get no hue, so bitmap uses index 0 for them unless a tone is
    // passed.
    initials(name) ?: return null
    return PhoneColors.avatarHueIndex(PhoneColors.avatarHueKey(name))
  }

  fun initials(name: String): String? {
    val trimmed = name.trim()
    // A leading '+', '#', '(' or digit is treated as a phone number, so "+1 555" returns null.
    if (trimmed.isEmpty() || trimmed.first().let { it == '+' || it == '#' || it == '(' || it.isDigit() }) return null
    val words = trimmed.split(Regex("\\s+")).take(2)
    return words.mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() }
      .joinToString("")
      .ifEmpty { null }
  }

  private fun drawText(canvas: Canvas, text: String, size: Int, ink: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = ink
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = size * if (text.length > 1) 0.38f else 0.46f
    paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Puts the text's vertical middle at the center: ascent is negative, so subtracting the
    // midpoint of ascent and descent moves the baseline down.
    val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, size / 2f, y, paint)
  }
}
