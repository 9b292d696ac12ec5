package com.dorleren.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * Material 3 width classes, computed purely from
 * [androidx.compose.ui.unit.dp] thresholds.
 */
enum class WidthClass { COMPACT, MEDIUM, EXPANDED }

/**
 * Readers outside ProvideWidthClass get COMPACT. Being static, a change recomposes the whole
 * provided tree.
 */
private val LocalWidthClass = staticCompositionLocalOf { WidthClass.COMPACT }

/**
 * Provides a [WidthClass] to the whole tree. Material 3 thresholds:
 * < 600dp compact, < 840dp medium, else expanded.
 */
@Composable
fun ProvideWidthClass(content: @Composable () -> Unit) {
    androidx.compose.foundation.layout.BoxWithConstraints {
        // Bounds are exclusive: 599dp is COMPACT, 600dp and 700dp are MEDIUM, 840dp is EXPANDED.
        val wc = when {
            maxWidth < 600.dp -> WidthClass.COMPACT
            maxWidth < 840.dp -> WidthClass.MEDIUM
            else -> WidthClass.EXPANDED
        }
        CompositionLocalProvider(LocalWidthClass provides wc, content = content)
    }
}

@Composable
fun rememberWidthClass(): WidthClass = LocalWidthClass.current
