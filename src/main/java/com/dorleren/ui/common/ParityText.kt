/*
 * Wraps Material Text so callers choose a style by ParityTextVariant rather than a typography
 * token; Body is the only variant and maps to bodyLarge.
 */
package com.dorleren.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

enum class ParityTextVariant { Body }

/** Text in one of the app's typography variants. */
@Composable
fun ParityText(
    text: String,
    variant: ParityTextVariant = ParityTextVariant.Body,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    // The when has no else, so adding a variant does not compile until it gets a style.
    val style = when (variant) {
        ParityTextVariant.Body -> MaterialTheme.typography.bodyLarge
    }
    Text(text, modifier, color = color, style = style)
}
