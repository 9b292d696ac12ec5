/*
 * Shows the home sections as rows with up and down buttons and lets the user reorder them, saving
 * every move at once. The panel reads the starting order from HomePrefs when it first composes and
 * keeps it in remembered Compose state, so the rows redraw after each change. Each move swaps two
 * neighbours in a copy of the list, stores that copy as the new state and writes the whole list
 * back through HomePrefs.setOrder.
 */
package com.dorleren.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Display labels for the section keys; a key missing from this map is shown as the raw key
 * instead.
 */
private val LABELS = mapOf(
    "suivis" to "Suivis",
    "taches" to "Tâches",
    "paiements" to "Paiements",
)

/** « Organiser l'accueil » : réordonne les sections et enregistre l'ordre dans [HomePrefs]. */
@Composable
fun HomeOrganizePanel() {
    val ctx = LocalContext.current
    var order by remember { mutableStateOf(HomePrefs.order(ctx)) }

    // Swaps entry i with the entry at i + delta and returns without effect when that target is out
    // of range. For example, moving the first row up gives j = -1, so nothing changes.
    fun move(i: Int, delta: Int) {
        val j = i + delta
        if (j < 0 || j >= order.size) return
        val n = order.toMutableList()
        val t = n[i]; n[i] = n[j]; n[j] = t
        // Assigning a new list, rather than changing the old one in place, is what updates the
        // state and redraws the rows.
        order = n
        HomePrefs.setOrder(ctx, n)
    }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Ordre des sections", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        order.forEachIndexed { i, s ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(LABELS[s] ?: s)
                Row {
                    TextButton({ move(i, -1) }, enabled = i > 0) { Text("▲") }
                    // The buttons are disabled at the two ends of the list, which matches the
                    // bounds check in move.
                    TextButton({ move(i, 1) }, enabled = i < order.size - 1) { Text("▼") }
                }
            }
        }
    }
}
