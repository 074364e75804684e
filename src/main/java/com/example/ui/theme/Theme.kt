/*
 * Chooses a Material 3 color scheme from a theme name string and a dark flag, then wraps the
 * content in MaterialTheme with it. The DEFAULT name uses the device's dynamic colors on Android
 * 12 (API 31, S) and later when dynamicColor is true. Otherwise one of eight fixed schemes is
 * picked. These eight form four palettes, emerald, purple, straw and pale green, each a light and
 * dark pair built from Color.kt constants or inline ARGB values. Unrecognized names fall back to
 * the emerald pair.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Emerald dark scheme, used for DEFAULT when dynamic color is off or unsupported, and for any
 * unknown name.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EmeraldPrimaryDark,
    onPrimary = BackgroundDark,
    secondary = EmeraldSecondaryDark,
    onSecondary = BackgroundDark,
    background = BackgroundDark,
    onBackground = Color(0xFFF8FAFC),
    surface = CardSurfaceDark,
    onSurface = Color(0xFFF8FAFC)
)

/**
 * onBackground and onSurface reuse BackgroundDark, so text on light surfaces takes the dark
 * scheme's background color.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldPrimaryLight,
    onPrimary = Color.White,
    secondary = EmeraldSecondaryLight,
    onSecondary = Color.White,
    background = BackgroundLight,
    onBackground = BackgroundDark,
    surface = CardSurfaceLight,
    onSurface = BackgroundDark
)

// Purple color schemes
private val PurpleLightColorScheme = lightColorScheme(
    primary = Color(0xFF7C3AED),
    onPrimary = Color.White,
    secondary = Color(0xFFEC4899),
    onSecondary = Color.White,
    background = Color(0xFFFAF5FF),
    onBackground = Color(0xFF1E1B4B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1E1B4B)
)

/**
 * Selected by the name PURPLE. Like every named pair, it sets only eight roles, and the other
 * Material roles keep the library defaults.
 */
private val PurpleDarkColorScheme = darkColorScheme(
    primary = Color(0xFFA78BFA),
    onPrimary = Color(0xFF1E0B4B),
    secondary = Color(0xFFF472B6),
    onSecondary = Color(0xFF1E0B4B),
    background = Color(0xFF0F0B1E),
    onBackground = Color(0xFFF5F3FF),
    surface = Color(0xFF1A152E),
    onSurface = Color(0xFFF5F3FF)
)

// Straw color schemes
private val StrawLightColorScheme = lightColorScheme(
    primary = Color(0xFFB45309),
    onPrimary = Color.White,
    secondary = Color(0xFFCA8A04),
    onSecondary = Color.White,
    background = Color(0xFFFEFBF0),
    onBackground = Color(0xFF451A03),
    surface = Color.White,
    onSurface = Color(0xFF451A03)
)

/**
 * Selected by the exact name STRAW.
 */
private val StrawDarkColorScheme = darkColorScheme(
    primary = Color(0xFFFBBF24),
    onPrimary = Color(0xFF451A03),
    secondary = Color(0xFFF59E0B),
    onSecondary = Color(0xFF451A03),
    background = Color(0xFF1C1917),
    onBackground = Color(0xFFFDE68A),
    surface = Color(0xFF292524),
    onSurface = Color(0xFFFDE68A)
)

// Pale green color schemes
private val PaleGreenLightColorScheme = lightColorScheme(
    primary = Color(0xFF10B981),
    onPrimary = Color.White,
    secondary = Color(0xFF059669),
    onSecondary = Color.White,
    background = Color(0xFFF0FDF4),
    onBackground = Color(0xFF022C22),
    surface = Color.White,
    onSurface = Color(0xFF022C22)
)

/**
 * Selected by PALE_GREEN. Its primary equals EmeraldPrimaryDark, while background, surface,
 * secondary and on-colors differ from the default dark scheme.
 */
private val PaleGreenDarkColorScheme = darkColorScheme(
    primary = Color(0xFF34D399),
    onPrimary = Color(0xFF022C22),
    secondary = Color(0xFF6EE7B7),
    onSecondary = Color(0xFF022C22),
    background = Color(0xFF062F22),
    onBackground = Color(0xFFECFDF5),
    surface = Color(0xFF0D4C3A),
    onSurface = Color(0xFFECFDF5)
)

/**
 * currentTheme is compared as an exact, case-sensitive string, and darkTheme defaults to the
 * system dark-mode setting.
 */
@Composable
fun MyApplicationTheme(
    currentTheme: String = "DEFAULT",
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Example: with DEFAULT and dynamicColor true on API 30, the version check fails. The inner
    // when then sends DEFAULT to its else branch, which returns the emerald scheme.
    val colorScheme = when {
        currentTheme == "DEFAULT" && dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The Context is read only in this branch because the dynamic scheme builders derive
            // colors from the system's dynamic palette.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> {
            // Names other than the three listed, including DEFAULT and lowercase forms such as
            // purple, reach the else branch.
            when (currentTheme) {
                "PURPLE" -> if (darkTheme) PurpleDarkColorScheme else PurpleLightColorScheme
                "PALE_GREEN" -> if (darkTheme) PaleGreenDarkColorScheme else PaleGreenLightColorScheme
                "STRAW" -> if (darkTheme) StrawDarkColorScheme else StrawLightColorScheme
                else -> if (darkTheme) DarkColorScheme else LightColorScheme
            }
        }
    }

    // Descendants that read MaterialTheme.colorScheme get the scheme chosen above, paired with
    // Typography from this package.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
