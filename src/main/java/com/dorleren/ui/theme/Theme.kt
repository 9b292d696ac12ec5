/*
 * Builds light and dark Material 3 colour schemes from the brand blues and wraps content in a
 * MaterialTheme using the scheme that matches dark mode.
 */
package com.dorleren.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light Scheme
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = BrandBlueDark,
    onPrimaryContainer = Color.White,
)

// Dark Scheme
private val DarkColors = darkColorScheme(
    primary = BrandBlueLight, // Lighter blue for dark mode
    onPrimary = Color(0xFF0D2A4A),
    primaryContainer = BrandBlueDark,
    onPrimaryContainer = Color.White,
)

/**
 * darkTheme defaults to the system setting but can be passed to force either scheme.
 */
@Composable
fun ParityTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColors else LightColors

    // Typography and shapes are not passed, so they keep the Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
