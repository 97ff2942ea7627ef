/*
 * Supplies a fixed dark Material 3 color scheme to everything composed inside TestFitnessTheme.
 * The private palette values feed the scheme, and the wrapper hands it to MaterialTheme.
 */
package com.ralrara.student.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Brand palette ────────────────────────────────────────────────────────────
private val BrandOrange     = Color(0xFFE84C22)
private val BrandBeige      = Color(0xFFE8DCC8)
private val BrandBg         = Color(0xFF1A1A1A)
private val BrandSurface    = Color(0xFF242424)

/**
 * Roles not set here keep darkColorScheme's defaults. No light or dynamic scheme is chosen, so the
 * app looks the same whatever the system theme.
 */
private val KrishColors = darkColorScheme(
    // Primary
    primary                  = BrandOrange,
    onPrimary                = Color.White,

    // Secondary
    secondary                = BrandBeige,
    onSecondary              = BrandBg,

    // Tertiary
    tertiary                 = BrandOrange,
    tertiaryContainer        = Color(0xFF3A2A1A),

    // Backgrounds
    background               = BrandBg,
    onBackground             = Color.White,

    // Surfaces
    surface                  = BrandSurface,
    onSurface                = Color.White,
    onSurfaceVariant         = Color(0xFFCCCCCC),

    // Error
    error                    = Color(0xFFFF6B5E),
    errorContainer           = Color(0xFF5C2218),
)

@Composable
fun TestFitnessTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden, so typography and shapes come from MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = KrishColors,
        content = content
    )
}
