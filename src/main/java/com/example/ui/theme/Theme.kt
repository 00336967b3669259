/*
 * Builds a dark and a light Material 3 color scheme from the palette values, and
 * MyApplicationTheme picks one of them and wraps the content in MaterialTheme with that scheme and
 * the shared Typography. The dark scheme reuses the palette's dark container colors, while the
 * light scheme mostly supplies pale container and on-colors as literals. Callers choose the scheme
 * through darkTheme, which defaults to true, so a caller that passes nothing gets DarkColorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Accent roles use the bright palette colors with near-black literals as their on-colors, and each
 * container's on-color reuses the accent itself.
 */
private val DarkColorScheme = darkColorScheme(
    // Primary = Mint
    primary             = MintBright,
    onPrimary           = Color(0xFF042F1A),
    primaryContainer    = MintContainer,
    onPrimaryContainer  = MintBright,

    // Secondary = Purple (lembur)
    secondary           = OvertimePurple,
    onSecondary         = Color(0xFF1E1038),
    secondaryContainer  = OvertimeContainer,
    onSecondaryContainer= OvertimePurple,

    // Tertiary = Cyan (info)
    tertiary            = CyanInfo,
    onTertiary          = Color(0xFF062837),
    tertiaryContainer   = CyanContainer,
    onTertiaryContainer = CyanInfo,

    background          = DarkBg,
    onBackground        = SlateText,

    surface             = DarkSurface,
    onSurface           = SlateText,
    surfaceVariant      = DarkSurfaceElevated,
    onSurfaceVariant    = SlateMuted,

    outline             = DarkBorder,
    outlineVariant      = DarkBorderSubtle,

    error               = RoseAlert,
    onError             = Color(0xFF380808),
)

/**
 * Uses the deeper MintPrimary and OvertimePurpleDark instead of the bright tints, with white
 * on-colors and pale container literals.
 */
private val LightColorScheme = lightColorScheme(
    // Primary = Mint
    primary             = MintPrimary,
    onPrimary           = Color(0xFFFFFFFF),
    primaryContainer    = Color(0xFFD1FAE5),
    onPrimaryContainer  = Color(0xFF065F46),

    // Secondary = Purple (lembur)
    secondary           = OvertimePurpleDark,
    onSecondary         = Color(0xFFFFFFFF),
    secondaryContainer  = Color(0xFFEDE9FE),
    onSecondaryContainer= Color(0xFF5B21B6),

    // Tertiary = Blue
    tertiary            = Color(0xFF0284C7),
    onTertiary          = Color(0xFFFFFFFF),
    tertiaryContainer   = Color(0xFFE0F2FE),
    onTertiaryContainer = Color(0xFF0369A1),

    // Background: cool light gray
    background          = LightBg,
    onBackground        = LightTextPrimary,

    // Surface (cards, panels): pure white
    surface             = LightSurface,
    onSurface           = LightTextPrimary,

    surfaceVariant      = LightSurfaceElevated,
    onSurfaceVariant    = LightTextSecondary,

    outline             = LightBorder,
    outlineVariant      = LightBorderSubtle,

    error               = Color(0xFFDC2626),
    onError             = Color(0xFFFFFFFF),
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // The choice rests only on the darkTheme flag and nothing here reads the system setting, so a
    // light UI needs false passed in.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content
    )
}
