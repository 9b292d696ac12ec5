/*
 * Opaque ARGB Compose colours shared across the UI: brand blues, section accents and text tones.
 */
package com.dorleren.ui.theme

import androidx.compose.ui.graphics.Color

val BrandBlue = Color(0xFF1565C0)
val BrandBlueDark = Color(0xFF0D47A1)
val BrandBlueLight = Color(0xFF90CAF9)

/**
 * Per-section accents; SectionPerso equals BrandBlue.
 */
val SectionCommun = Color(0xFF00796B)
val SectionPerso = Color(0xFF1565C0)  // Brand Blue
val SectionMaisonnee = Color(0xFF6A1B9A)

val InkPrimary = Color(0xFF1B1B1F)
val InkTertiary = Color(0xFF8A8A8E)
val CaptureRed = Color(0xFFB00020)
