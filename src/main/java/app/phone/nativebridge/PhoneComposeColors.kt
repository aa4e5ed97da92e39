/*
 * Builds a Material 3 scheme from the system's wallpaper-derived palette, following the system
 * dark or light setting.
 */
package app.phone.nativebridge

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Android 12+ dynamic colour, or null on older versions.
 */
@Composable
internal fun rememberWallpaperColorScheme(): ColorScheme? {
  val context = LocalContext.current
  val darkTheme = isSystemInDarkTheme()
  // Keyed on context and dark mode, so switching the system theme rebuilds the scheme, while other
  // recompositions reuse it.
  return remember(context, darkTheme) {
    when {
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> null
      darkTheme -> dynamicDarkColorScheme(context)
      else -> dynamicLightColorScheme(context)
    }
  }
}
