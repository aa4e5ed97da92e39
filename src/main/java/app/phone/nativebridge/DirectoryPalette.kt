/*
 * Builds one light or dark color set for the directory from the app's color resources, whichever
 * mode the device is in. resolve copies the current configuration, forces its night bit to the
 * requested mode and reads every color through a context built from that copy. It then applies
 * caller overrides for a few roles and reads the avatar color arrays into a list. It also
 * assembles a Material 3 scheme from the same resources. line and avatar then serve lookups from
 * the stored maps and lists, each with a fallback value.
 */
package app.phone.nativebridge

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.ColorRes
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Light/dark palette resolved against the directory's own theme mode. Roles supplied in the
 * `roles` map override the matching resource colors; the rest comes from the mode-resolved
 * resources, together with the line tones, the avatar container/ink pairs and a full [ColorScheme].
 */
class DirectoryPalette(
  val dark: Boolean,
  val page: Int,
  val cell: Int,
  val field: Int,
  val label: Int,
  val labelSecondary: Int,
  val outlineVariant: Int,
  val scrolledPage: Int,
  val scrolledField: Int,
  val tonal: Int,
  val onTonal: Int,
  val primary: Int,
  val primaryContainer: Int,
  val onPrimaryContainer: Int,
  val fill: Int,
  val warning: Int,
  val warningSoft: Int,
  val inverseSurface: Int,
  val inverseOnSurface: Int,
  private val lines: Map<String, Int>,
  private val avatars: List<Pair<Int, Int>>,
  private val unknownAvatar: Pair<Int, Int>,
  /** The full Material 3 ColorScheme. */
  val scheme: ColorScheme,
) {
  /** The label color at roughly 10% alpha, used for pressed states. */
  val pressed: Int = ColorUtils.setAlphaComponent(label, 0x1A)

  /**
   * An unknown or null tone falls back to the lineOther color, so line(null) and line("lineWork")
   * both return a color. getValue would throw if lineOther were missing, but the map built in
   * resolve always contains it.
   */
  fun line(tone: String?): Int = lines[tone] ?: lines.getValue("lineOther")

  /**
   * getOrNull treats any index outside the list, including negative ones, as unknown. With the
   * list built in resolve holding AVATAR_HUE_COUNT pairs, hue -1 or hue AVATAR_HUE_COUNT both
   * return the unknown container/ink pair.
   */
  fun avatar(hue: Int): Pair<Int, Int> = avatars.getOrNull(hue) ?: unknownAvatar

  companion object {
    /**
     * Every color comes from resources chosen by the dark flag rather than the device's night
     * setting, so a light palette can be built while the system is dark. The same resources feed
     * the scheme.
     */
    fun resolve(
      context: Context,
      dark: Boolean,
      roles: Map<String, Int>,
    ): DirectoryPalette {
      // Only the night bits of uiMode follow the flag; all other configuration values stay as the
      // device reports them.
      val mode = if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
      // The configuration is copied before it is changed, so the context's own resources keep the
      // device's mode.
      val config =
        Configuration(context.getResources().getConfiguration()).apply {
          // The mask clears the existing night bits and the OR sets the chosen ones, leaving the
          // UI-type bits intact. Example: device in night mode with dark = false gives uiMode with
          // UI_MODE_NIGHT_NO in place of UI_MODE_NIGHT_YES.
          uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or mode
        }
      // Resources from this context pick night-qualified color values only when dark is true,
      // whatever the device mode.
      val r = context.createConfigurationContext(config).resources
      // The null theme means the value comes straight from the resource, with no theme attributes
      // applied.
      fun color(@ColorRes id: Int): Int = r.getColor(id, null)
      fun role(
        key: String,
        @ColorRes fallback: Int,
      ): Int = roles[key] ?: color(fallback)

      // Theme-aware avatar pairs from the mode-resolved resources.
      val avatarContainers = r.obtainTypedArray(R.array.phone_avatar_containers)
      val avatarInks = r.obtainTypedArray(R.array.phone_avatar_inks)
      // The try/finally recycles both typed arrays even if reading a color throws, since
      // TypedArray instances must be returned after use.
      val avatars =
        try {
          (0 until PhoneColors.AVATAR_HUE_COUNT).map {
            // Index i pairs the i-th container with the i-th ink. If an array has no color at that
            // index, the constant default is used for that half of the pair, so the list always
            // has AVATAR_HUE_COUNT entries.
            avatarContainers.getColor(it, 0xFFCCCCCC.toInt()) to avatarInks.getColor(it, 0xFF000000.toInt())
          }
        } finally {
          avatarContainers.recycle()
          avatarInks.recycle()
        }

      // Wraps the resolved ARGB int as a Compose Color for the Material scheme builders.
      fun c(
        @ColorRes id: Int,
      ): Color = Color(color(id))

      // Both branches pass the same resource ids, and the light or dark values come from the
      // mode-forced resources. The flag only picks which Material builder is called. Background
      // mirrors surface, onBackground mirrors onSurface, and surfaceTint mirrors primary.
      val scheme =
        if (dark) {
          darkColorScheme(
            primary = c(R.color.phone_m3_primary),
            onPrimary = c(R.color.phone_m3_on_primary),
            primaryContainer = c(R.color.phone_m3_primary_container),
            onPrimaryContainer = c(R.color.phone_m3_on_primary_container),
            inversePrimary = c(R.color.phone_m3_inverse_primary),
            secondary = c(R.color.phone_m3_secondary),
            onSecondary = c(R.color.phone_m3_on_secondary),
            secondaryContainer = c(R.color.phone_m3_secondary_container),
            onSecondaryContainer = c(R.color.phone_m3_on_secondary_container),
            tertiary = c(R.color.phone_m3_tertiary),
            onTertiary = c(R.color.phone_m3_on_tertiary),
            tertiaryContainer = c(R.color.phone_m3_tertiary_container),
            onTertiaryContainer = c(R.color.phone_m3_on_tertiary_container),
            background = c(R.color.phone_m3_surface),
            onBackground = c(R.color.phone_m3_on_surface),
            surface = c(R.color.phone_m3_surface),
            onSurface = c(R.color.phone_m3_on_surface),
            surfaceVariant = c(R.color.phone_m3_surface_variant),
            onSurfaceVariant = c(R.color.phone_m3_on_surface_variant),
            surfaceTint = c(R.color.phone_m3_primary),
            inverseSurface = c(R.color.phone_m3_inverse_surface),
            inverseOnSurface = c(R.color.phone_m3_inverse_on_surface),
            error = c(R.color.phone_m3_error),
            onError = c(R.color.phone_m3_on_error),
            errorContainer = c(R.color.phone_m3_error_container),
            onErrorContainer = c(R.color.phone_m3_on_error_container),
            outline = c(R.color.phone_m3_outline),
            outlineVariant = c(R.color.phone_m3_outline_variant),
            scrim = c(R.color.phone_scrim),
            surfaceBright = c(R.color.phone_m3_surface_bright),
            surfaceContainer = c(R.color.phone_m3_surface_container),
            surfaceContainerHigh = c(R.color.phone_m3_surface_container_high),
            surfaceContainerHighest = c(R.color.phone_m3_surface_container_highest),
            surfaceContainerLow = c(R.color.phone_m3_surface_container_low),
            surfaceContainerLowest = c(R.color.phone_m3_surface_container_lowest),
            surfaceDim = c(R.color.phone_m3_surface_dim),
          )
        } else {
          lightColorScheme(
            primary = c(R.color.phone_m3_primary),
            onPrimary = c(R.color.phone_m3_on_primary),
            primaryContainer = c(R.color.phone_m3_primary_container),
            onPrimaryContainer = c(R.color.phone_m3_on_primary_container),
            inversePrimary = c(R.color.phone_m3_inverse_primary),
            secondary = c(R.color.phone_m3_secondary),
            onSecondary = c(R.color.phone_m3_on_secondary),
            secondaryContainer = c(R.color.phone_m3_secondary_container),
            onSecondaryContainer = c(R.color.phone_m3_on_secondary_container),
            tertiary = c(R.color.phone_m3_tertiary),
            onTertiary = c(R.color.phone_m3_on_tertiary),
            tertiaryContainer = c(R.color.phone_m3_tertiary_container),
            onTertiaryContainer = c(R.color.phone_m3_on_tertiary_container),
            background = c(R.color.phone_m3_surface),
            onBackground = c(R.color.phone_m3_on_surface),
            surface = c(R.color.phone_m3_surface),
            onSurface = c(R.color.phone_m3_on_surface),
            surfaceVariant = c(R.color.phone_m3_surface_variant),
            onSurfaceVariant = c(R.color.phone_m3_on_surface_variant),
            surfaceTint = c(R.color.phone_m3_primary),
            inverseSurface = c(R.color.phone_m3_inverse_surface),
            inverseOnSurface = c(R.color.phone_m3_inverse_on_surface),
            error = c(R.color.phone_m3_error),
            onError = c(R.color.phone_m3_on_error),
            errorContainer = c(R.color.phone_m3_error_container),
            onErrorContainer = c(R.color.phone_m3_on_error_container),
            outline = c(R.color.phone_m3_outline),
            outlineVariant = c(R.color.phone_m3_outline_variant),
            scrim = c(R.color.phone_scrim),
            surfaceBright = c(R.color.phone_m3_surface_bright),
            surfaceContainer = c(R.color.phone_m3_surface_container),
            surfaceContainerHigh = c(R.color.phone_m3_surface_container_high),
            surfaceContainerHighest = c(R.color.phone_m3_surface_container_highest),
            surfaceContainerLow = c(R.color.phone_m3_surface_container_low),
            surfaceContainerLowest = c(R.color.phone_m3_surface_container_lowest),
            surfaceDim = c(R.color.phone_m3_surface_dim),
          )
        }

      // Only eight roles accept overrides, and their keys differ from some field names:
      // groupedBackground feeds page, fillSecondary feeds field and separator feeds
      // outlineVariant. The other fields are read from resources only. scrolledPage uses
      // surface_container in dark mode and surface_container_high in light mode. Because pressed
      // is derived from label, overriding label also changes pressed.
      return DirectoryPalette(
        dark = dark,
        page = role("groupedBackground", R.color.phone_grouped_background),
        cell = role("cell", R.color.phone_cell),
        field = role("fillSecondary", R.color.phone_fill_secondary),
        label = role("label", R.color.phone_label),
        labelSecondary = role("labelSecondary", R.color.phone_label_secondary),
        outlineVariant = role("separator", R.color.phone_separator),
        scrolledPage = color(if (dark) R.color.phone_m3_surface_container else R.color.phone_m3_surface_container_high),
        scrolledField = color(R.color.phone_m3_surface_container_highest),
        tonal = role("tonal", R.color.phone_tonal),
        onTonal = role("onTonal", R.color.phone_on_tonal),
        primary = color(R.color.phone_m3_primary),
        primaryContainer = color(R.color.phone_m3_primary_container),
        onPrimaryContainer = color(R.color.phone_m3_on_primary_container),
        fill = color(R.color.phone_fill),
        warning = color(R.color.phone_warning),
        warningSoft = color(R.color.phone_warning_soft),
        inverseSurface = color(R.color.phone_m3_inverse_surface),
        inverseOnSurface = color(R.color.phone_m3_inverse_on_surface),
        lines =
          mapOf(
            "lineWork" to color(R.color.phone_line_work),
            "linePersonal" to color(R.color.phone_line_personal),
            "linePublic" to color(R.color.phone_line_public),
            "lineOther" to color(R.color.phone_line_other),
          ),
        avatars = avatars,
        unknownAvatar = r.getColor(R.color.phone_avatar_unknown_container, null) to
          r.getColor(R.color.phone_avatar_unknown_ink, null),
        scheme = scheme,
      )
    }
  }
}
