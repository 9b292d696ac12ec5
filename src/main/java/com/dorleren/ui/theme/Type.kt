package com.dorleren.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.dorleren.android.R

/** A monospace family, bundled as res/font/jetbrains_mono.ttf. */
val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))
