package com.dorleren.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Une carte arrondie sur le fond de page, précédée de son titre en petites capitales s'il y en a un. */
@Composable
fun CardSection(title: String?, content: @Composable ColumnScope.() -> Unit) {
    title?.let {
        Text(
            it.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
        )
    }
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), content = content)
    }
}

/** Le fond des pages à cartes. */
@Composable
fun pageBackground(): Color = MaterialTheme.colorScheme.surfaceContainerLow
