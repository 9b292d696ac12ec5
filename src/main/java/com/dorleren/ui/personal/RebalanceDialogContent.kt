/*
 * Shows the editing body of a rebalance dialog: one amount row per picked fund source, a dropdown
 * for adding another source, and a line with the amount left to rebalance. Every edit goes
 * directly into the caller's picked list. This composable never computes remaining or covered;
 * they come in as parameters.
 */
package com.dorleren.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorleren.ui.common.DropdownField
import com.dorleren.ui.common.MoneyField
import com.dorleren.ui.common.format2

@Composable
internal fun RebalanceDialogContent(
    picked: SnapshotStateList<Pair<FundSource, String>>,
    available: List<FundSource>,
    covered: Boolean,
    remaining: Double,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        picked.forEachIndexed { i, pair ->
            val (src) = pair
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke replaces the pair at index i with the same source and the new raw
                // text, so amounts are kept as unparsed strings.
                MoneyField(
                    label = src.label,
                    text = pair.second,
                    onTextChange = { picked[i] = src to it },
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { picked.removeAt(i) }) { Text("✕") }
            }
        }
        // The add dropdown is hidden once the amount is covered or no sources remain to choose
        // from.
        if (available.isNotEmpty() && !covered) {
            DropdownField(
                label = "Ajouter une catégorie",
                // Options are keyed by "categoryId|month"
                options = available.map { "${it.categoryId}|${it.month}" to it.label },
                selected = null,
                onSelect = { id ->
                    val f = available.firstOrNull { "${it.categoryId}|${it.month}" == id }
                    if (f != null) {
                        // The amount is prefilled with the smaller of the remaining amount
                        // (floored at 0) and the source's available amount. For example, remaining
                        // 120.0 and available 80.0 gives 80.0, and remaining -5.0 gives 0.0.
                        picked.add(f to format2(minOf(remaining.coerceAtLeast(0.0), f.available)))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // An overshoot shows as 0. The colour follows covered, not the sign of remaining.
        Text(
            "reste à rééquilibrer : ${format2(remaining.coerceAtLeast(0.0))} $",
            style = MaterialTheme.typography.bodySmall,
            color = if (covered) GREEN else RED,
        )
    }
}
