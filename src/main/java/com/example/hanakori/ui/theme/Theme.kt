/*
 * Defines the app's fixed color tokens, maps them onto a Material 3 dark color scheme, and wraps
 * content in MaterialTheme with that scheme. Composables can then read colors either from
 * ColorTokens directly or through MaterialTheme.colorScheme.
 */
package com.example.hanakori.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's dark palette: deep navy backdrop (0xFF050D18 to 0xFF091522) with a cyan accent.
 */
object ColorTokens {
    val backdrop = Color(0xFF050D18)
    val surface = Color(0xFF0C1A2B)
    val surfaceLift = Color(0xFF112238)
    val surfaceLiftHigh = Color(0xFF162B45)
    /**
     * Holds the same value as accent, but the two are separate tokens, so changing one leaves the
     * other as it is.
     */
    val cardBorder = Color(0xFF55E7FF)
    val accent = Color(0xFF55E7FF)
    val onAccent = Color(0xFF00222B)
    val textPrimary = Color(0xFFEAF6FF)
    val textSecondary = Color(0xFF9DB2C8)
    val favorite = Color(0xFFFF6B9A)
    val error = Color(0xFFFF7A7A)
}

/**
 * As a top-level val this is built once. Favorite fills the secondary role, and both
 * surface-container roles reuse the lifted surfaces.
 */
private val HanakoriColorScheme = darkColorScheme(
    primary = ColorTokens.accent,
    onPrimary = ColorTokens.onAccent,
    secondary = ColorTokens.favorite,
    background = ColorTokens.backdrop,
    onBackground = ColorTokens.textPrimary,
    surface = ColorTokens.surface,
    onSurface = ColorTokens.textPrimary,
    surfaceVariant = ColorTokens.surfaceLift,
    onSurfaceVariant = ColorTokens.textSecondary,
    surfaceContainer = ColorTokens.surfaceLift,
    surfaceContainerHigh = ColorTokens.surfaceLiftHigh,
    error = ColorTokens.error,
)

@Composable
fun HanakoriTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HanakoriColorScheme, content = content)
}
